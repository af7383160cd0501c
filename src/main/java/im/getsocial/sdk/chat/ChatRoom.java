package im.getsocial.sdk.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import im.getsocial.sdk.core.Session;
import im.getsocial.sdk.core.resources.entities.InternalUser;
import im.getsocial.sdk.core.util.GsonHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChatRoom {

  public static final int RoomTypePublicGroup = 1;
  public static final int RoomTypeGroup = 2;
  public static final int RoomTypePrivate = 3;

  private String topic;
  private String avatarUrl;
  private String name;
  private int type;
  private boolean unread;
  private List<ChatMessage> messages = new ArrayList<ChatMessage>();
  private ChatMessage statusMessage = null;
  private ChatMessage lastMessage = null;
  private ArrayList<InternalUser> participants = new ArrayList<InternalUser>();

  public ChatRoom(ArrayList<InternalUser> participants, String name, String topic, String avatarUrl, int chatRoomType) {
    this.participants.addAll(participants);
    this.name = name;
    this.topic = topic;
    this.avatarUrl = avatarUrl;
    this.type = chatRoomType;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getType() {
    return type;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public String getTopic() {
    return topic;
  }

  public boolean isUnread() {
    return unread;
  }

  public void setUnread(boolean unread) {
    this.unread = unread;
  }

  public void setLastMessage(ChatMessage lastMessage) {
    this.lastMessage = lastMessage;
  }

  public ChatMessage getLastMessage() {
    return lastMessage;
  }

  public List<ChatMessage> getMessages() {
    return this.messages;
  }

  public ArrayList<InternalUser> getOtherParticipants() {
    ArrayList<InternalUser> others = new ArrayList<InternalUser>(participants);
    for (int i = 0; i < participants.size(); i++) {
      InternalUser p = others.get(i);
      if (p.getGuid().equals(Session.getInstance().get(Session.Entity.Type.USER).getGuid())) {
        others.remove(p);
        break;
      }
    }
    return others;
  }

  public InternalUser getOtherParticipant() {
    ArrayList<InternalUser> others = getOtherParticipants();
    if (others.size() > 0) {
      return others.get(0);
    }
    return null;
  }

  public boolean addParticipant(InternalUser participant) {
    // create if empty
    if (participants == null) {
      participants = new ArrayList<InternalUser>();
    }
    // check if exists
    for (InternalUser p : participants) {
      if (p.getGuid().equals(participant.getGuid())) {
        return false;
      }
    }
    // add
    participants.add(participant);
    return true;
  }

  public void removeParticipant(InternalUser participant) {
    if (participants == null) {
      return;
    }
    Iterator<InternalUser> i = participants.iterator();
    while (i.hasNext()) {
      InternalUser p = i.next();
      if (p.getGuid().equals(participant.getGuid())) {
        i.remove();
      }
    }
  }

  public void addMessage(ChatMessage msg) {
    if (msg.getType().equals(ChatMessage.MessageType.STATUS)) {
      statusMessage = msg;
    } else if (msg.getType().equals(ChatMessage.MessageType.TEXT)) {
      // keep only the latest 20 text messages
      messages.add(msg);
      if (messages.size() > 20) {
        messages.remove(0);
      }
      lastMessage = msg;
    }
  }

  public void addMessages(List<ChatMessage> messages) {
    List<ChatMessage> all = new ArrayList<ChatMessage>(messages);
    all.addAll(this.messages);
    this.messages = all;
  }

  public void setMessages(List<ChatMessage> messages) {
    this.messages = messages;
  }

  public void invalidateStatusMessage() {
    this.statusMessage = null;
  }

  public static ChatRoom fromJson(JsonObject document) {
    boolean unread = document.get("unread").getAsBoolean();

    String topic = document.get("topic").getAsString();
    ChatRoom chatRoom;
    if (document.get("public").getAsBoolean()) {
      chatRoom = new ChatRoom(new ArrayList<InternalUser>(), topic, topic, "", RoomTypePublicGroup);
      chatRoom.setUnread(unread);
    } else {
      ArrayList<InternalUser> participants = new ArrayList<InternalUser>();
      JsonArray participantNodes = document.getAsJsonArray("participants");
      for (JsonElement item : participantNodes) {
        JsonObject node = item.getAsJsonObject();
        String guid = node.get("guid").getAsString();
        String displayName = node.get("display_name").getAsString();
        String avatarUrl = node.get("avatar").getAsString();
        InternalUser user = new InternalUser(guid, displayName, avatarUrl, null);
        participants.add(user);
      }
      chatRoom = new ChatRoom(participants, topic, topic, "", RoomTypePrivate);
      chatRoom.setUnread(unread);
    }

    if (!GsonHelper.isNull(document.get("last_msg"))) {
      ChatMessage lastMessage = ChatMessage.fromJson(document.getAsJsonObject("last_msg"));
      chatRoom.setLastMessage(lastMessage);
    } else {
      chatRoom.setLastMessage(null);
    }

    return chatRoom;
  }
}
