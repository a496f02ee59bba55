package com.melnodor.liveview.server.persistence.model;

/**
 * This is a special class to handle models imported from backup. It is needed
 * to identify the imported models. It holds an old model and a newer copy to
 * be used if needed.
 * 
 */
public class ImportedBaseModel {

    /**
     * The newer copy of the model
     */
    private final BaseModel newBaseModel;

    /**
     * The old base model to be used sometimes
     */
    private final BaseModel oldBaseModel;

    /**
     * whether the model should be added to system or should update an already
     * existing model (with the same guid);
     */
    private final STATE state;

    /**
     * ADD means the imported model is new. UPDATE targets an existing model with the same guid.
     */
    public enum STATE {
        /**
         * name() returns the upper-case constant, not the lowercase status string stored here.
         */
        ADD("add"), UPDATE("update");

        private STATE(String status) {
            this.status = status;
        }

        final private String status;
    }

    /**
     * This constructor shows if the model should be updated or added as a new
     * model
     * 
     * @param oldBaseModel
     *            the old base model
     * @param newBaseModel
     *            the newer base model
     * @param state
     *            the status of the model. It means if it should be updated or
     *            added to system.
     * 
     * @see STATE
     */
    public ImportedBaseModel(BaseModel oldBaseModel, BaseModel newBaseModel,
            STATE state) {
        super();
        // No argument is checked, so any of them may be null. The fields are final, so the old/new
        // pairing and the state cannot change after import.
        this.oldBaseModel = oldBaseModel;
        this.newBaseModel = newBaseModel;
        this.state = state;
    }

    /**
     * @return the newBaseModel
     */
    public BaseModel getNewBaseModel() {
        return newBaseModel;
    }

    /**
     * @return the oldBaseModel
     */
    public BaseModel getOldBaseModel() {
        return oldBaseModel;
    }

    /**
     * @return the state
     */
    public STATE getState() {
        return state;
    }
}
