package com.melnodor.liveview.server.persistence.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Added at {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } classes
 * defining following parameters only
 * <ul>
 * <li>  Whether the content of the table accessed using {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } is enabled and updatable </li>
 * </ul>
 */

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Content {
	public boolean enabled() default true;
	
	public boolean updatable() default true;
}
