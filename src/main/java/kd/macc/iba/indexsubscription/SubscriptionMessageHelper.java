/*
 * Turns a stored index subscription into a message-center notification for its chat user.
 * sendMsgBySubscriptionNum reads the question, the recipient and the configured channels from the
 * subscription record. It then picks a success or failure text and hands everything to
 * sendMessage. sendMessage builds a mobile link and a desktop link, both of which open the
 * iba_dialogue form with the subscription number and question, and then posts the message. Channel
 * numbers that MessageChannels cannot resolve are dropped, so they do not stop the send.
 */
package kd.macc.iba.indexsubscription;

import com.alibaba.fastjson.JSON;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SubscriptionMessageHelper {
    private static final Log log = LogFactory.getLog(SubscriptionMessageHelper.class);

    public static void sendMsgBySubscriptionNum(String number, MsgType msgType) {
        DynamicObject subscription = IndexSubscriptionHelper.findExistingSubscriptionByNumber(number);
        String question = subscription.getString("subscribequestion_tag");
        Long userId = subscription.getLong("chatuser.id");
        // 可能存在异常的通道，进行过滤
        String notifyType = subscription.getDynamicObjectCollection("subscribechannel").stream()
                .map(dy -> dy.getString("fbasedataid.number"))
                .map(MessageChannels::getChannelValueOf)
                .filter(Objects::nonNull).map(MessageChannels::getNumber)
                .distinct()
                .collect(Collectors.joining(","));
        String content;
        // content is left unset only on the default branch, and that branch returns without
        // sending. Since MsgType has only SUCCESS and ERROR, every current value sends a message.
        switch (msgType) {
            case SUCCESS:
                content = ResManager.loadKDString("您有一条新订阅【%s】，请点击查看。", "SubscriptionMessageHelper_2", "macc-iba-business", question);
                break;
            case ERROR:
                content = ResManager.loadKDString("您有一条新订阅【%s】，执行失败，请点击查看。", "SubscriptionMessageHelper_3", "macc-iba-business", question);
                break;
            default:
                return;
        }
        sendMessage(content, userId, notifyType, number, question);
    }

    /**
     * 发送消息
     *
     * @param content    消息内容
     * @param userId     接收人ID
     * @param notifyType 接收消息的方式
     * @param number     订阅编号
     */
    public static void sendMessage(String content, Long userId, String notifyType, String number, String question) {
        String domainUrl = UrlService.getDomainContextUrl();
        String innerPath = "mobile.html?form=iba_dialogue&index_subscription_id=" + number + "&index_subscription_question=" + tryUrlEncode(question);
        String mobUrl = domainUrl + "/" + innerPath;
        // The desktop URL routes through the iba_msgcenter_jump form and carries the whole inner
        // path as one URL-encoded rtUrl value, so the inner ? & and = stay inside that parameter.
        // For example, mobile.html?form=iba_dialogue&index_subscription_id=S1 is sent as
        // mobile.html%3Fform%3Diba_dialogue%26index_subscription_id%3DS1.
        String encodedInnerPath = tryUrlEncode(innerPath);
        String rtUrl = domainUrl + "/index.html?formId=" + "iba_msgcenter_jump" + "&rtUrl=" + encodedInnerPath;
        String title = ResManager.loadKDString("金蝶云星瀚-智能经营分析提醒", "SubscriptionMessageHelper_0", "macc-iba-business");
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setMessageTitle(new LocaleString(title));
        messageInfo.setMessageContent(new LocaleString(content));
        // There is exactly one recipient: the subscription's chat user passed in by the caller.
        messageInfo.setUserIds(Collections.singletonList(userId));
        messageInfo.setType("message");
        messageInfo.setEntityNumber("iba_msgcenter_jump");
        // 通知
        messageInfo.setTag(ResManager.loadKDString("通知", "SubscriptionMessageHelper_1", "macc-iba-business"));
        // notifyType is a comma-separated list of channel numbers, as joined and de-duplicated in
        // sendMsgBySubscriptionNum.
        messageInfo.setNotifyType(notifyType);
        messageInfo.setMobContentUrl(mobUrl);
        messageInfo.setContentUrl(rtUrl);
        // The full message is serialized and logged before the send, so its payload is recorded
        // even if sending then fails.
        log.info("macc-iba，发送指标订阅提醒消息: \n{}", JSON.toJSONString(messageInfo));
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * The JVM is required to support UTF-8, so the catch branch is not expected to run. If it
     * does, the method logs the raw text and returns an empty string, and the caller appends that
     * to rtUrl.
     */
    private static String tryUrlEncode(String raw) {
        try {
            return URLEncoder.encode(raw, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            log.error("macc-iba，URL 编码失败: {}", raw, e);
            return "";
        }
    }

    /**
     * Selects the message text in sendMsgBySubscriptionNum; a value without a case there causes
     * nothing to be sent.
     */
    public enum MsgType {
        SUCCESS,
        ERROR
    }
}
