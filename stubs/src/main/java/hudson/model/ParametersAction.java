// Stand-in for Jenkins core's hudson.model.ParametersAction: the parameter values of a build.
package hudson.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ParametersAction extends InvisibleAction implements Iterable<ParameterValue> {
    private final List<ParameterValue> parameters;

    public ParametersAction(List<ParameterValue> parameters) {
        this.parameters = new ArrayList<>(parameters);
    }

    public ParametersAction(ParameterValue... parameters) {
        this(List.of(parameters));
    }

    public List<ParameterValue> getParameters() {
        // Returns the stored list, which callers can change; Jenkins returns an unmodifiable list.
        return parameters;
    }

    public ParameterValue getParameter(String name) {
        for (ParameterValue p : parameters) {
            if (p.getName().equals(name)) return p;
        }
        return null;
    }

    @Override
    public Iterator<ParameterValue> iterator() {
        return parameters.iterator();
    }
}
