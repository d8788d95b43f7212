// Stand-in for the module loader's API (not rebuilt here): marks a static hook the loader runs before
// the named game method (internal class name, method name, JVM descriptor).
package dev.wasteland.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BeforeMethod {
    String owner();

    String name();

    String descriptor();
}
