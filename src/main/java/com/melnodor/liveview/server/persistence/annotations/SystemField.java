package com.melnodor.liveview.server.persistence.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * It is annotation used at field level of {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } classes
 * defining following parameters only
 * <ul>
 * <li> Is it primary key of table access using {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } </li>
 * <li> Is it identity key of table access using {@link com.melnodor.liveview.server.persistence.model.ldm.schema.BaseJdbcPersistentModel BaseJdbcPersistentModel } </li>
 * </ul>
 */

@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SystemField {
	/**
	 * Marks the field as part of the primary key. It is false unless set, and is read by
	 * reflection over the model's fields.
	 */
	boolean primary() default false;
	
	/**
	 * Independent of primary, so a field may be marked as both, either or neither.
	 */
	boolean identity() default false;
}
