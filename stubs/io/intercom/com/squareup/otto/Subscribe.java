// Stand-in for the Otto event-bus annotation shaded into the Intercom SDK, which no registry
// serves: marks an event-handler method. The app's handlers are found by EventBus through their
// onEvent names, so nothing reads this annotation.
package io.intercom.com.squareup.otto;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Subscribe {
}
