/* Stand-in for the host's template renderer API: only the members this project calls. */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the classpath template with the given context to the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
