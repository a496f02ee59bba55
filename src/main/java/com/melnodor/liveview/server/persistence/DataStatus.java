package com.melnodor.liveview.server.persistence;

/**
 * Represents the status of an import or export operation of server resources
 * to/from the persistent store
 *
 */
public class DataStatus {

    /**
     * toString gives the lower-case label, e.g. ERROR prints as "error". DataStatus.toString
     * returns the same label and drops the details.
     */
    public static enum STATUS {
        ERROR("error"),
        SUCCESS("success"), ABORT("abort");

        private final String status;
        
        @Override
        public String toString() {
            return status;
        }
        
        private STATUS(String status) {
            this.status = status;
        }
    }
    
    private STATUS status;
    private String details;

    /**
     * Details stay null with this constructor.
     */
    public DataStatus(STATUS currenStat) {
        this.status = currenStat;
    }

    public DataStatus(STATUS currentStat, String details) {
        this.status = currentStat;
        this.details = details;
    }

    /**
     * Returns an instance of data status of class success with a default message indicating that import was
     * successful
     *
     * @return a success status instance
     */
    public static DataStatus SUCCESS_INSTANCE() {
        // Builds a new instance on each call. The message always speaks of an import.
        return new DataStatus(DataStatus.STATUS.SUCCESS, "Import process completed successfully");
    }

    /**
     * Returns a data status instance with a specific status and details message
     *
     * @param currentStat the status
     * @param details the details message
     * @return an instance of this object
     */
    public static DataStatus INSTANCE(STATUS currentStat, String details) {
        return new DataStatus(currentStat, details);
    }

    /**
     * The details of this status
     *
     * @return a string containing the details
     */
    public String getDetails() {
        return this.details;
    }

    /**
     * Returns the state of this DataStatus object
     *
     * @return the status as a STATUS Enum
     */
    public STATUS getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return status.toString();
    }

}
