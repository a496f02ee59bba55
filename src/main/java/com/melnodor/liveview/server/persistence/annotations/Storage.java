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
 * <li>  What should be custom table name for corresponding mapping via {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } </li>
 * </ul>
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Storage {
	public String name();
}
