package im.getsocial.sdk.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;
import im.getsocial.sdk.core.util.Log;

import java.util.Date;

public class ChatMessage {

  private static final String TAG = ChatMessage.class.getSimpleName();

  public static abstract class MessageType {
    public static final String TEXT = "text";
    public static final String IMAGE = "image";
    public static final String STATUS = "status";
    public static final String PRESENCE = "presence";
  }

  private String id;
  private String topic;
  private String type;
  private boolean system;
  private Content content;
  private InternalUser sender;
  private Date timestamp;

  public interface Content {
  }

  public ChatMessage(String id, Date timestamp, InternalUser sender) {
    this.id = id;
    this.timestamp = timestamp;
    this.sender = sender;
  }

  public ChatMessage() {
  }

  public String getId() {
    return id;
  }

  public String getType() {
    return type;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public boolean wasSentByMe() {
    return (sender.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid()));
  }

  public static ChatMessage fromJson(JsonElement document) {
    if (GsonHelper.isNull(document)) {
      return null;
    }

    JsonObject jsonNode = document.getAsJsonObject();

    // parse the message
    String id = jsonNode.get("id").getAsString();
    Date timestamp = new Date(jsonNode.get("sent_on").getAsLong() * 1000L);

    JsonObject senderNode = jsonNode.getAsJsonObject("sender");

    String senderGuid = senderNode.get("guid").getAsString();
    String senderDisplayName = senderNode.get("display_name").getAsString();
    String senderAvatar = senderNode.get("avatar").getAsString();

    InternalUser sender = new InternalUser(senderGuid, senderDisplayName, senderAvatar, null);

    String topic = jsonNode.get("topic").getAsString();
    String type = jsonNode.get("type").getAsString();
    boolean system = jsonNode.get("system").getAsBoolean();

    ChatMessage message = new ChatMessage();

    message.setTopic(topic);
    message.setSender(sender);
    message.setId(id);
    message.setTimestamp(timestamp);
    message.setType(type);
    message.setSystem(system);

    Content content = null;
    JsonObject contentNode = jsonNode.getAsJsonObject("content");
    switch (message.getType()) {
      case MessageType.STATUS:
        int status = contentNode.get("status").getAsInt();
        int timeout = contentNode.get("timeout").getAsInt();
        long statusTimestamp = new Date().getTime();
        content = new StatusContent(status, timeout);
        ((StatusContent) content).setTimestamp(statusTimestamp);
        break;
      case MessageType.TEXT:
        String textMessage = contentNode.get("text").getAsString();
        content = new TextContent(textMessage);
        break;
      case MessageType.PRESENCE:
        int presenceStatus = contentNode.get("status").getAsInt();
        String presenceExtra = ((contentNode.has("extra")) ? contentNode.get("extra").getAsString() : "");
        content = new PresenceContent();
        ((PresenceContent) content).setStatus(presenceStatus);
        ((PresenceContent) content).setExtra(presenceExtra);
        break;
      default:
        Log.e(TAG, "Undefined chatmessage type");
        break;
    }
    message.setContent(content);

    return message;
  }

  public static class TextContent implements Content {
    private String message;

    public TextContent(String message) {
      this.message = message;
    }

    public String getMessage() {
      return message;
    }

    public void setMessage(String message) {
      this.message = message;
    }
  }

  public static class StatusContent implements Content {
    public static final int NOT_TYPING = 0;
    public static final int TYPING = 1;
    private int status;
    private int timeout;
    private long timestamp;

    public StatusContent(int status) {
      this.status = status;
      this.timeout = Integer.MAX_VALUE;
    }

    public StatusContent(int status, int timeout) {
      this.status = status;
      this.timeout = timeout;
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public int getTimeout() {
      return timeout;
    }

    public void setTimeout(int timeout) {
      this.timeout = timeout;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
    }
  }

  public static class PresenceContent implements Content {
    private int status;
    private String extra;

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getExtra() {
      return extra;
    }

    public void setExtra(String extra) {
      this.extra = extra;
    }
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setSender(InternalUser sender) {
    this.sender = sender;
  }

  public InternalUser getSender() {
    return sender;
  }

  public void setId(String id) {
    this.id = id;
  }

  public boolean isSystem() {
    return system;
  }

  public void setSystem(boolean system) {
    this.system = system;
  }

  public Content getContent() {
    return content;
  }

  public void setContent(Content content) {
    this.content = content;
  }

  public void setTimestamp(Date timestamp) {
    this.timestamp = timestamp;
  }

  public static boolean isTextMessage(ChatMessage message) {
    return (message != null && message.getType().equals(MessageType.TEXT));
  }
}
