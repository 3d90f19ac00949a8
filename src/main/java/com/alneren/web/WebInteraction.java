package com.alneren.web;

import com.alneren.remoting.RemoteExecutor;
import com.alneren.views.View;

import hudson.model.User;

import java.io.IOException;
import java.util.List;

import net.sf.json.JSONObject;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;

/**
 * Represents a proxy for a single web operation.
 */
public class WebInteraction extends WebOp {
	private static final long serialVersionUID = 1569275478086451529L;

	private final String op;
	private final String xpath;
	private final int dx;
	private final int dy;
	private final String driver;
    private final String dataDir;
	private final String userId;
	
	/**
	 * Generate a single web operation preview.
	 * 
	 * @param data data to create the operation
	 * @param session browser session identifier
	 * @param remote remote executor (NULL to run locally)
	 * @param outputSupplier target for the returned image
	 */
	public static void preview(JSONObject data, String session, RemoteExecutor remote, View.OutputSupplier outputSupplier) throws IOException {
		// The current user is captured so the cached browser for that user and session is found.
		WebInteraction interaction = new WebInteraction(data, User.current());
		if (remote == null) {
			WebPreview preview = interaction.executeForPreview(session);
			preview.renderView(outputSupplier);
		} else {
			WebPreview preview = remote.call(interaction::executeForPreview, session);
			preview.renderView(outputSupplier);
		}
	}

	/**
	 * Constructs an interaction from JSON.
	 * 
	 * @param data data to construct the operation
	 * @param user web user
	 */
	public WebInteraction(JSONObject data, User user) {
		super(null);
		this.op = data.optString("op");
		this.xpath = data.optString("xpath");
		this.dx = data.optInt("dx", 0);
		this.dy = data.optInt("dy", 0);
		this.driver = data.optString("driver", null);
        this.dataDir = data.optString("dataDir", null);
		this.userId = (user != null) ? user.getId() : null;
	}
	
	/**
	 * Executes the interaction for a preview.
	 * 
	 * @param session session identifier
	 */
	public WebPreview executeForPreview(String session) {
		WebDriverType type = WebDriverType.fromString(driver);
		// Runs against the existing cached driver for the session. The context is empty, so the
		// XPath is evaluated without any variables.
		return WebDriverCache.interact(session, userId, type, dataDir, driver -> {
			try (WebContext context = new WebContext(new JSONObject())) {			
				run(driver, context);
			}
			return WebPreview.create(driver, null, null);
		});
	}

	@Override
	public String getDescription() {
		// No description is given, because this operation is not shown in a flow.
		return null;
	}

	@Override
	public void run(WebDriver driver, WebContext context) {
		// Only "scroll" has an effect; any other op value does nothing. dx and dy are passed to
		// the scroll script along with the element.
		if ("scroll".equals(op)) {
			List<By> xpath = context.evaluateAsXPath(this.xpath);
			findElement(driver, xpath, e -> {
				WebInstance.executeScript(driver, WebScripts.SCROLL_ELEMENT, Void.class, e, dx, dy);
			});
		}
	}
}
