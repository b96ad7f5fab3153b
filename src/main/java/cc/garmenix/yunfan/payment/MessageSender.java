/*
 * Turns payment outcomes into Handler messages: what 2 for success, what 1 for failure with
 * optional text in obj; the handler must not be null.
 */
package cc.garmenix.yunfan.payment;

import android.os.Handler;
import android.os.Message;

public class MessageSender {
    public static void notifySuccess(Handler handler) {
        Message message = handler.obtainMessage();
        message.what = 2;
        handler.sendMessage(message);
    }

    public static void notifyFailure(Handler handler, String errorMessage) {
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = errorMessage;
        handler.sendMessage(message);
    }
}
