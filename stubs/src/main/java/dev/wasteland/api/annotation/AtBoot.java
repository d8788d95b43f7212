// Stand-in for the module loader's API (not rebuilt here): marks the static method the loader boots a module with.
package dev.wasteland.api.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AtBoot {
}
