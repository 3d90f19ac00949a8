// Stand-in for Jenkins core's hudson.model.DirectoryBrowserSupport: serves a file of a VirtualFile tree by the
// rest of the URL path, or a folder's listing as JSON.
package hudson.model;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import jenkins.util.VirtualFile;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

public final class DirectoryBrowserSupport implements HttpResponse {
    private final VirtualFile base;
    private final String title;

    /**
     * owner, icon and serveDirIndex are ignored. In Jenkins, serveDirIndex decides whether a
     * folder gets a generated index or its index.html.
     */
    public DirectoryBrowserSupport(ModelObject owner, VirtualFile base, String title, String icon, boolean serveDirIndex) {
        this.base = base;
        this.title = title;
    }

    @Override
    public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException {
        String path = req.getRestOfPath();
        VirtualFile f = base;
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (part.equals("..")) {
                rsp.sendError(400, "Invalid path");
                return;
            }
            f = f.child(part);
        }
        if (!f.exists()) {
            rsp.sendError(404, "Not found: " + path);
        } else if (f.isDirectory()) {
            // A folder gives JSON here, where Jenkins renders an HTML page.
            JSONArray files = new JSONArray();
            for (VirtualFile c : f.list()) {
                JSONObject j = new JSONObject();
                j.put("name", c.getName());
                j.put("directory", c.isDirectory());
                j.put("size", c.isDirectory() ? 0 : c.length());
                j.put("lastModified", c.lastModified());
                files.add(j);
            }
            JSONObject json = new JSONObject();
            json.put("title", title);
            json.put("path", path);
            json.put("files", files);
            rsp.setContentType("application/json;charset=UTF-8");
            rsp.getWriter().print(json);
        } else {
            String type = URLConnection.guessContentTypeFromName(f.getName());
            rsp.setContentType(type != null ? type : "application/octet-stream");
            rsp.setHeader("Content-Length", Long.toString(f.length()));
            try (InputStream in = f.open(); OutputStream out = rsp.getOutputStream()) {
                in.transferTo(out);
            }
        }
    }
}
