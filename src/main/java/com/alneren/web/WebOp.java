package com.alneren.web;

import com.alneren.JsonHelper;

import hudson.model.Describable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.lang.StringUtils;
import org.kohsuke.stapler.DataBoundSetter;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

/**
 * Represents a web operation step.
 */
public abstract class WebOp implements Describable<WebOp>, Serializable {
	private static final long serialVersionUID = -4792343419016620897L;
	
	public String label;
	private boolean disabled;
	
	/**
	 * Instantiates a web operation step from JSON.
	 * @param data data to construct the operation
	 */
	public static WebOp fromJson(JSONObject data) {
		WebOp op = JsonHelper.fromJson(data, WebOp.class);
		// The disabled flag is read separately from the bound fields and defaults to false.
		op.disabled = data.optBoolean("disabled", false);
		return op;
	}
	
	/**
	 * Serializes a web operation step to JSON.
	 * @param op operation to serialize
	 */
	public static JSONObject toJson(WebOp op) {
		JSONObject json = JsonHelper.toJson(op);
		// The flag is written only when true, so enabled operations carry no "disabled" key.
		if (op.disabled) {
			json.put("disabled", true);
		}
		return json;
	}

	/**
	 * Constructor.
	 * 
	 * @param label custom label of the operation
	 */
	protected WebOp(String label) {
		this.label = label;
	}

	@DataBoundSetter
	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}
	
	public boolean isDisabled() {
		return disabled;
	}

	/**
	 * Generates default label for the operation.
	 */
	protected String formatDescription(String format, Object... args) {
		// A non-blank custom label always replaces the formatted default.
		if (!StringUtils.isBlank(label)) {
			return label;
		}
		return String.format(format, args);
	}
	
	public abstract String getDescription();
	
	/**
	 * Processes the operation context.
	 * 
	 * @param driver web driver
	 * @param context current context
	 */
	public abstract void run(WebDriver driver, WebContext context);
	
	/**
	 * Executes before any user operations.
	 */
	public void preRun() {
	}
	
	/**
	 * Checks if the operation is equivalent to another operation. This method is used for
	 * deciding if a cached driver can be reused for a new call.
	 */
	public boolean isEquivalent(WebOp other) {
		// only simple operations are tracked automatically: actions that need
		// custom logic need to override it
		byte[] thisBytes = SerializationUtils.serialize(this);
		// Any differing serialized field, including label and disabled, makes operations
		// non-equivalent.
		byte[] otherBytes = SerializationUtils.serialize(other);
		return Arrays.equals(thisBytes, otherBytes);
	}
	
	public boolean hasChildren() {
		return false;
	}
	
	public List<WebOp> getChildren() {
		return Collections.emptyList();
	}
	
	/**
	 * Branch iterator factory.
	 * 
	 * @return iterator for the children: if NULL is returned, the sequence of child operations are not run
	 */
	public Consumer<Runnable> getChildIterator(WebContext context) {
		// By default the children run exactly once.
		return Runnable::run;
	}

	/**
	 * Finds an XPath of a <i>select</i> control, and if found passes it to the specified function.
	 * 
	 * @param driver web driver
	 * @param xpath control elements
	 * @param handler handler that will receive the element
	 */
	protected void findSelect(WebDriver driver, List<By> xpath, Consumer<Select> handler) {
		findElement(driver, xpath, e -> handler.accept(new Select(e)));
	}
	
	/**
	 * Finds an XPath of a generic element, and if found passes it to the specified function.
	 * 
	 * @param driver web driver
	 * @param xpath control elements
	 * @param handler handler that will receive the element
	 */
	protected void findElement(WebDriver driver, List<By> xpath, Consumer<WebElement> handler) {
		// All locators except the last are frames entered in order; the last one is handed to the
		// handler. An empty list does nothing.
		String window = null;
		try {
			for (int i=0; i<xpath.size(); i++) {
				WebElement e = driver.findElement(xpath.get(i));
				if (i+1 == xpath.size()) {
					handler.accept(e);
				} else {
					// if element is inside a frame
					if (window == null) {
						// The top-level window is captured once, before the first frame switch. It
						// is restored in finally even if the handler throws, so later operations
						// start outside any frame.
						window = driver.getWindowHandle();
					}
					driver.switchTo().frame(e);
				}
			}
		} finally {
			if (window != null) {
				driver.switchTo().window(window);
			}
		}
	}
	
	/**
	 * Converts a JSON array of operations to a Java list.
	 */
	protected static List<WebOp> toWebOpList(List<?> list) {
		if (list == null) {
			// A missing array becomes an immutable empty list.
			return Collections.emptyList();
		}
		if (list instanceof JSONArray) {
			return JsonHelper.fromJson((JSONArray)list, WebOp::fromJson);
		}
		// Any other list is assumed to hold WebOp instances already.
		return (List<WebOp>)list;
	}
}
