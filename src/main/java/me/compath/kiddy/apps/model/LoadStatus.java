package me.compath.kiddy.apps.model;

/**
 * Load state of a model cache. isLoaded is true once a load has finished, successfully or not;
 * isSuccess only after success(). loading() and unloaded() clear both.
 */
public class LoadStatus {

    private enum State {
        UNLOADED,
        LOADING,
        SUCCESS,
        FAILED;
    }

    private State state = State.UNLOADED;
    private String failedMessage;

    public void loading() {
        state = State.LOADING;
        failedMessage = null;
    }

    public void success() {
        state = State.SUCCESS;
        failedMessage = null;
    }

    public void failed() {
        state = State.FAILED;
    }

    public void unloaded() {
        state = State.UNLOADED;
        failedMessage = null;
    }

    public void setFailedMessage(String failedMessage) {
        this.failedMessage = failedMessage;
    }

    public boolean isSuccess() {
        return state == State.SUCCESS;
    }

    public boolean isLoaded() {
        return state == State.SUCCESS || state == State.FAILED;
    }
}
