// Stand-in for the script-security plugin's org.jenkinsci.plugins.scriptsecurity.sandbox.groovy.GroovySandbox: the
// compiler configuration of sandboxed scripts. Unlike the real sandbox (which checks every call at run time against
// a whitelist), this one rejects at compile time the calls whose receiver is statically known to be dangerous:
// System, Runtime, ProcessBuilder, Thread, Class, ClassLoader, File, GroovyShell/GroovyClassLoader/Eval, and
// String/List.execute(). Calls on dynamically typed values are not checked.
package org.jenkinsci.plugins.scriptsecurity.sandbox.groovy;

import java.util.Arrays;
import java.util.List;

import org.codehaus.groovy.ast.ClassNode;
import org.codehaus.groovy.ast.expr.MethodCallExpression;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.SecureASTCustomizer;

public final class GroovySandbox {
    private static final List<Class> FORBIDDEN_RECEIVERS = Arrays.asList(System.class, Runtime.class, ProcessBuilder.class,
            Thread.class, Class.class, ClassLoader.class, java.io.File.class, groovy.lang.GroovyShell.class,
            groovy.lang.GroovyClassLoader.class, groovy.util.Eval.class);
    private static final List<String> COMMAND_TYPES = Arrays.asList("java.lang.String", "groovy.lang.GString",
            "java.util.List", "[Ljava.lang.String;");

    private GroovySandbox() {
    }

    public static CompilerConfiguration createSecureCompilerConfiguration() {
        SecureASTCustomizer secure = new SecureASTCustomizer();
        secure.setDisallowedReceiversClasses(FORBIDDEN_RECEIVERS);
        secure.addExpressionCheckers(e -> !(e instanceof MethodCallExpression
                && "execute".equals(((MethodCallExpression) e).getMethodAsString())
                && isCommandType(((MethodCallExpression) e).getObjectExpression().getType())));
        CompilerConfiguration configuration = new CompilerConfiguration();
        configuration.addCompilationCustomizers(secure);
        return configuration;
    }

    private static boolean isCommandType(ClassNode type) {
        return COMMAND_TYPES.contains(type.getName());
    }
}
