package me.panpf.app.packages;

import androidx.annotation.IntDef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Received app type
 */
@IntDef({AcceptAppType.USER_APP, AcceptAppType.SYSTEM_APP, AcceptAppType.ALL})
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE, ElementType.PARAMETER})
public @interface AcceptAppType {
    /**
     * Accept all app
     */
    int ALL = 0;

    /**
     * Accept user app
     */
    int USER_APP = 1;

    /**
     * Accept system app
     */
    int SYSTEM_APP = -1;
}
