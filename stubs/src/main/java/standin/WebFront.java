// The stand-in host's web front (no Jenkins class): Jetty serving a small Stapler-style dispatcher. A request
// logs in with HTTP Basic (password or API token of a user of the security realm), then its URL segments walk
// from Jenkins through job/NAME, build numbers, view/NAME, user/ID, computer/NAME, actions by getUrlName(),
// getXxx() getters and getDynamic; the last segment calls doXxx (or a @WebMethod), whose parameters are bound
// from @QueryParameter, @AncestorInPath, the request and the response; api/json serves @Exported properties.
package standin;

import hudson.model.Action;
import hudson.model.Actionable;
import hudson.model.Api;
import hudson.model.Computer;
import hudson.model.ComputerSet;
import hudson.model.Job;
import hudson.model.RootAction;
import hudson.model.User;
import hudson.security.ACL;
import hudson.security.ACLContext;
import hudson.util.ListBoxModel;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.security.ApiTokenProperty;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.QueryParameter;
import org.kohsuke.stapler.RequestImpl;
import org.kohsuke.stapler.ResponseImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.WebMethod;
import org.kohsuke.stapler.export.Exported;
import org.kohsuke.stapler.export.ExportedBean;
import org.kohsuke.stapler.interceptor.RequirePOST;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

public final class WebFront extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(WebFront.class.getName());

    /** Starts the web front on the port (0 for a free one). */
    public static Server start(int port) throws Exception {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = new ServletHolder(new WebFront());
        holder.getRegistration().setMultipartConfig(new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
        context.addServlet(holder, "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Authentication auth;
        try {
            auth = authenticate(request);
        } catch (AuthenticationException e) {
            response.setHeader("WWW-Authenticate", "Basic realm=\"Jenkins\"");
            response.sendError(401, "Invalid user name, password or API token");
            return;
        }
        List<Object> ancestors = new ArrayList<>();
        RequestImpl req = new RequestImpl(request, ancestors);
        ResponseImpl rsp = new ResponseImpl(response);
        Stapler.setCurrent(req, rsp);
        try (ACLContext ignored = ACL.as2(auth)) {
            // Every request here needs Overall/Read. Jenkins makes an exception for unprotected
            // root actions, which anonymous users may reach without that permission.
            Jenkins.get().checkPermission(Jenkins.READ);
            dispatch(req, rsp, ancestors);
        } catch (AccessDeniedException e) {
            response.sendError(403, e.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Failed to serve " + request.getRequestURI(), e);
            if (!response.isCommitted()) response.sendError(500, e.toString());
        } finally {
            Stapler.setCurrent(null, null);
        }
    }

    /**
     * HTTP Basic: a user's API token, or the password the security realm checks (the login then carries the web
     * details, the remote address, as Jenkins' does); anonymous without the header.
     */
    private static Authentication authenticate(HttpServletRequest request) {
        String header = request.getHeader("Authorization");
        if (header == null || !header.startsWith("Basic ")) return ACL.ANONYMOUS;
        String[] userPass = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
        User user = User.getById(userPass[0], false);
        ApiTokenProperty tokens = user == null ? null : user.getProperty(ApiTokenProperty.class);
        try {
            if (tokens != null && userPass.length > 1 && tokens.matchesPassword(userPass[1])) return user.impersonate2();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Authentication auth = Jenkins.get().getSecurityRealm().authenticate(userPass[0], userPass.length > 1 ? userPass[1] : "");
        if (auth instanceof AbstractAuthenticationToken) ((AbstractAuthenticationToken) auth).setDetails(new WebAuthenticationDetails(request));
        return auth;
    }

    private static void dispatch(RequestImpl req, ResponseImpl rsp, List<Object> ancestors) throws Exception {
        List<String> segments = new ArrayList<>();
        for (String s : req.getRequestURI().substring(req.getContextPath().length()).split("/")) {
            if (!s.isEmpty()) segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        }
        Object node = Jenkins.get();
        ancestors.add(node);
        for (int i = 0; i < segments.size(); i++) {
            String segment = segments.get(i);
            Method method = findWebMethod(node.getClass(), segment);
            if (method != null) {
                req.setRestOfPath(String.join("/", segments.subList(i, segments.size())).substring(segment.length()));
                invoke(node, method, req, rsp);
                return;
            }
            if (node instanceof Api && segment.equals("json")) {
                rsp.setContentType("application/json;charset=UTF-8");
                // The tree and depth query parameters that Jenkins' api/json applies are ignored;
                // nesting follows only the fixed rules of export.
                rsp.getWriter().print(export(((Api) node).bean, 0));
                return;
            }
            Object next = traverse(node, segment, segments, i, req, rsp);
            if (next == Skip.NEXT_SEGMENT) {
                next = traverse(node, segment + "/" + segments.get(i + 1), segments, i, req, rsp);
                i++;
            }
            if (next == null) {
                rsp.sendError(404, "Not found: " + req.getRequestURI());
                return;
            }
            node = next;
            ancestors.add(node);
        }
        if (node instanceof HttpResponse) {
            ((HttpResponse) node).generateResponse(req, rsp, node);
        } else {
            // Only a doIndex method, or a @WebMethod named by an empty string, serves a node's own
            // URL. Stapler would also render the object's index view page, which gets 404 here.
            Method index = findWebMethod(node.getClass(), "");
            if (index == null) {
                rsp.sendError(404, "Nothing is served at " + req.getRequestURI());
            } else {
                invoke(node, index, req, rsp);
            }
        }
    }

    private enum Skip {
        NEXT_SEGMENT
    }

    /** The object a segment leads to from a node, or null. */
    private static Object traverse(Object node, String segment, List<String> segments, int i, StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        boolean named = i + 1 < segments.size();
        if (node instanceof Jenkins) {
            Jenkins jenkins = (Jenkins) node;
            if (named && segment.equals("computer") && findWebMethod(ComputerSet.class, segments.get(i + 1)) != null) return new ComputerSet();
            if (named && (segment.equals("job") || segment.equals("view") || segment.equals("user") || segment.equals("computer"))) {
                return Skip.NEXT_SEGMENT;
            }
            String name = segment.contains("/") ? segment.substring(segment.indexOf('/') + 1) : null;
            if (segment.startsWith("job/")) return jenkins.getItem(name);
            if (segment.startsWith("view/")) return jenkins.getView(name);
            if (segment.startsWith("user/")) return User.getById(name, false);
            if (segment.startsWith("computer/")) {
                for (Computer c : jenkins.getComputers()) {
                    if (c.getName().equals(name) || (c.getName().isEmpty() && name.equals("(built-in)"))) return c;
                }
                return null;
            }
            for (RootAction a : jenkins.getExtensionList(RootAction.class)) {
                if (segment.equals(a.getUrlName())) return a;
            }
        }
        if (node instanceof Job && segment.matches("\\d+")) return ((Job<?, ?>) node).getBuildByNumber(Integer.parseInt(segment));
        if (node instanceof Actionable) {
            for (Action a : ((Actionable) node).getAllActions()) {
                if (segment.equals(a.getUrlName())) return a;
            }
        }
        Method getter = findMethod(node.getClass(), "get" + Character.toUpperCase(segment.charAt(0)) + segment.substring(1), 0);
        if (getter != null) return getter.invoke(node);
        if (segment.equals("api")) return new Api(node);
        Method dynamic = findMethod(node.getClass(), "getDynamic", 3);
        if (dynamic != null) return dynamic.invoke(node, segment, req, rsp);
        dynamic = findMethod(node.getClass(), "getDynamic", 1);
        return dynamic != null ? dynamic.invoke(node, segment) : null;
    }

    private static Method findMethod(Class<?> type, String name, int parameters) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == parameters) return m;
        }
        return null;
    }

    /** The web method of a URL segment: doXxx for "xxx", doIndex for "", or a @WebMethod naming it. */
    private static Method findWebMethod(Class<?> type, String segment) {
        for (Method m : type.getMethods()) {
            WebMethod web = m.getAnnotation(WebMethod.class);
            if (web != null) {
                if (List.of(web.name()).contains(segment)) return m;
            } else if (m.getName().startsWith("do") && !m.getName().startsWith("doFill") && m.getName().length() > 2) {
                String name = Character.toLowerCase(m.getName().charAt(2)) + m.getName().substring(3);
                if (name.equals(segment) || (segment.isEmpty() && name.equals("index"))) return m;
            }
        }
        return null;
    }

    private static void invoke(Object node, Method method, StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        // A non-POST call gets a bare 405 error here; Jenkins answers 405 with a page that offers
        // to resubmit the request by POST.
        if (method.isAnnotationPresent(RequirePOST.class) && !req.getMethod().equals("POST")) {
            rsp.sendError(405, "POST required");
            return;
        }
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        // A parameter of any other type and with no binding annotation is passed as null; Stapler
        // also fills others, such as @Header values.
        for (int i = 0; i < parameters.length; i++) {
            Parameter p = parameters[i];
            QueryParameter query = p.getAnnotation(QueryParameter.class);
            if (p.getType() == StaplerRequest2.class) {
                args[i] = req;
            } else if (p.getType() == StaplerResponse2.class) {
                args[i] = rsp;
            } else if (p.isAnnotationPresent(AncestorInPath.class)) {
                args[i] = req.findAncestorObject(p.getType());
            } else if (query != null) {
                args[i] = convert(req.getParameter(query.value().isEmpty() ? p.getName() : query.value()), p.getType());
            }
        }
        Object result;
        try {
            result = method.invoke(node, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
        if (result instanceof HttpResponse) {
            ((HttpResponse) result).generateResponse(req, rsp, node);
        } else if (result instanceof ListBoxModel) {
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getWriter().print(((ListBoxModel) result).toJson());
        }
    }

    private static Object convert(String value, Class<?> type) throws ReflectiveOperationException {
        if (type == String.class) return value;
        if (type == boolean.class || type == Boolean.class) return value != null && (value.equals("true") || value.equals("on"));
        if (value == null || value.isEmpty()) return type == int.class ? (Object) 0 : type == long.class ? (Object) 0L : null;
        if (type == int.class || type == Integer.class) return Integer.valueOf(value);
        if (type == long.class || type == Long.class) return Long.valueOf(value);
        return type.getMethod("fromString", String.class).invoke(null, value);
    }

    /** The @Exported properties of a bean, as JSON, with the class name as _class (as Jenkins serves them). */
    static Object export(Object value, int depth) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Enum) return ((Enum<?>) value).name();
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Collection || value.getClass().isArray()) {
            JSONArray array = new JSONArray();
            for (Object o : value instanceof Collection ? (Collection<?>) value : List.of((Object[]) value)) array.add(export(o, depth + 1));
            return array;
        }
        if (value instanceof Map) {
            JSONObject map = new JSONObject();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(String.valueOf(k), export(v, depth + 1)));
            return map;
        }
        if (depth > 0 && !isExportedBeanType(value.getClass())) return value.toString();
        JSONObject json = new JSONObject();
        json.put("_class", value.getClass().getName());
        if (depth > 5) return json;
        List<AccessibleObject> members = new ArrayList<>(List.of(value.getClass().getMethods()));
        members.addAll(List.of(value.getClass().getFields()));
        for (AccessibleObject m : members) {
            Exported exported = m instanceof Method ? findExported((Method) m) : m.getAnnotation(Exported.class);
            if (exported == null) continue;
            try {
                m.setAccessible(true);
                String name = m instanceof Field ? ((Field) m).getName() : propertyName(((Method) m).getName());
                Object v = m instanceof Field ? ((Field) m).get(value) : ((Method) m).invoke(value);
                json.put(exported.name().isEmpty() ? name : exported.name(), export(v, depth + 1));
            } catch (ReflectiveOperationException | RuntimeException e) {
                LOGGER.log(Level.FINE, "Failed to export " + m, e);
            }
        }
        return json;
    }

    /** The @Exported of a getter, or of the getter it overrides. */
    private static Exported findExported(Method m) {
        if (m.getParameterCount() > 0) return null;
        for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            try {
                Exported e = c.getDeclaredMethod(m.getName()).getAnnotation(Exported.class);
                if (e != null) return e;
            } catch (NoSuchMethodException e) {
                // declared further up
            }
        }
        return null;
    }

    private static boolean isExportedBeanType(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (c.isAnnotationPresent(ExportedBean.class)) return true;
        }
        return false;
    }

    private static String propertyName(String getter) {
        String name = getter.startsWith("get") ? getter.substring(3) : getter.startsWith("is") ? getter.substring(2) : getter;
        return name.isEmpty() ? getter : Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }
}
