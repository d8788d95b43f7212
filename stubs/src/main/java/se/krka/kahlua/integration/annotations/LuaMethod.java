// Stand-in for the game's Lua runtime (Kahlua, not rebuilt here): exposes a Java method to Lua under a name.
package se.krka.kahlua.integration.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LuaMethod {
    String name();

    boolean global() default false;
}
