// Stand-in for Jenkins core's hudson.util.ListBoxModel: the options of a drop-down list, served as JSON.
package hudson.util;

import java.util.ArrayList;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class ListBoxModel extends ArrayList<ListBoxModel.Option> {
    public static final class Option {
        public String name;
        public String value;
        public boolean selected;

        public Option(String name, String value, boolean selected) {
            this.name = name;
            this.value = value;
            this.selected = selected;
        }

        public Option(String name, String value) {
            this(name, value, false);
        }

        public Option(String name) {
            this(name, name);
        }

        @Override
        public String toString() {
            return name + "=" + value + (selected ? "[selected]" : "");
        }
    }

    public ListBoxModel() {
    }

    public ListBoxModel(java.util.Collection<Option> options) {
        super(options);
    }

    public void add(String displayName, String value) {
        add(new Option(displayName, value));
    }

    public void add(String nameAndValue) {
        add(new Option(nameAndValue));
    }

    /** The options as Jenkins' list-box JSON: {"values":[{"name","value","selected"}]}. */
    public JSONObject toJson() {
        JSONArray values = new JSONArray();
        for (Option o : this) {
            JSONObject j = new JSONObject();
            j.put("name", o.name);
            j.put("value", o.value);
            j.put("selected", o.selected);
            values.add(j);
        }
        JSONObject json = new JSONObject();
        json.put("values", values);
        return json;
    }
}
