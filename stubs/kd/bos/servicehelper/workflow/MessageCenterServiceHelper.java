/*
 * Stand-in for the platform's message center (kd.bos.servicehelper.workflow.MessageCenterServiceHelper):
 * a notice sent to users prints to stdout, as the message center would show it.
 */
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {

    public static void sendMessage(MessageInfo messageInfo) {
        System.out.println("[message to users " + messageInfo.getUserIds() + " by " + messageInfo.getNotifyType() + "] "
                + messageInfo.getMessageTitle() + ": " + messageInfo.getMessageContent() + " " + messageInfo.getContentUrl());
    }
}
