/*
 * Stands for the Play services SMS Retriever's result bridge: the task completion that a
 * startSmsRetriever call is answered through (a null result on success, or the error).
 */
package app.sms;

public interface SmsRetrieverCallback {
    void onResult(Object result);

    void onError(Exception error);
}
