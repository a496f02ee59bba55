/*
 * Storage record for alerts that copies the model's author into a mutable, non-unique index so
 * alerts can be looked up by author.
 */
package com.melnodor.liveview.server.persistence.model.ldm;

import com.kabira.platform.annotation.Key;
import com.kabira.platform.annotation.Managed;
import com.melnodor.liveview.server.persistence.model.BaseModel;
import com.melnodor.liveview.server.persistence.model.StorageTransactionalModel;

@Managed
@Key(name = "ByAuthor", fields = { "author" }, unique = false, ordered = false, mutable = true)
public class AlertSTM extends StorageTransactionalModel {


    public String author;

    public AlertSTM(BaseModel baseModel) {
        super(baseModel);

        // Copied once at construction.
        this.author = baseModel.getAuthor();
    }



}
