/*
 * Stand-in for the vendor SDK's FireOsSdk marker annotation, which no registry serves.
 * It marks the platform API that the vendor SDK publishes and carries no behaviour.
 */
package com.amazon.fireos.sdk.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface FireOsSdk {
}
