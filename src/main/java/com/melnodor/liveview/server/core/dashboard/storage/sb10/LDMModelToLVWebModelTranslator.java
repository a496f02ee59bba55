/*
 * Translates dashboard models into persistence-layer models with convert, and persistence-layer
 * models back into dashboard models with parse.
 */
package com.melnodor.liveview.server.core.dashboard.storage.sb10;

import com.melnodor.liveview.server.core.dashboard.model.BaseModel;

public interface LDMModelToLVWebModelTranslator {

    com.melnodor.liveview.server.persistence.model.BaseModel convert(BaseModel lvWebModel);

    BaseModel parse(com.melnodor.liveview.server.persistence.model.BaseModel ldmModel);
}
