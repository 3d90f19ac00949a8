// Stand-in for Jenkins core's hudson.model.Api: serves the @Exported properties of a bean as api/json.
package hudson.model;

public class Api {
    public final Object bean;

    public Api(Object bean) {
        this.bean = bean;
    }
}
