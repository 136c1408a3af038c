// Stand-in for the Ask runtime-permission helper, which no registry serves: marks a public
// no-argument method of the asking activity that Ask calls when every permission of a request is
// granted. With an id, only for the request made with that id.
package com.vistrav.ask.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AskGrantedAll {

    int id() default -1;
}
