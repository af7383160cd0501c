package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatListRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends BaseAdapter implements View.OnClickListener {

  private ArrayList<ChatRoom> chatRooms = new ArrayList<ChatRoom>();
  private HashMap<String, InternalUser.PresenceType> presences = new HashMap<String, InternalUser.PresenceType>();

  public ChatAdapter() {
    // set list
    if (ChatManager.getInstance().getPrivateChatRooms().size() > 0) {
      chatRooms.addAll(ChatManager.getInstance().getPrivateChatRooms());
    }
  }

  @Override
  public int getCount() {
    return chatRooms.size();
  }

  @Override
  public ChatRoom getItem(int position) {
    return chatRooms.get(position);
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ChatListRow row;
    if (convertView == null) {
      row = new ChatListRow(parent.getContext());
      row.setAvatarClickListener(this);
    } else {
      row = (ChatListRow) convertView;
    }

    ChatRoom conversation = getItem(position);
    row.setTag(conversation);
    // a recycled row may still show another room's last message
    row.setDate(-1L);
    row.setLastMessage("");

    if (conversation.getType() == ChatRoom.RoomTypePrivate) {
      row.setUsername(conversation.getOtherParticipant().getDisplayName());
      row.setAvatar(conversation.getOtherParticipant().getAvatarUrl());

      InternalUser.PresenceType presence = InternalUser.PresenceType.OFFLINE;
      if (presences != null) {
        if (presences.containsKey(conversation.getOtherParticipant().getGuid())) {
          presence = presences.get(conversation.getOtherParticipant().getGuid());
        }
      }
      row.setPresence(presence);

      if (ChatMessage.isTextMessage(conversation.getLastMessage())) {
        row.setDate(conversation.getLastMessage().getTimestamp().getTime());
        ChatMessage.TextContent content = (ChatMessage.TextContent) conversation.getLastMessage().getContent();
        row.setLastMessage(content.getMessage());
      }
    } else {
      row.setUsername(conversation.getName());
      if (ChatMessage.isTextMessage(conversation.getLastMessage())) {
        row.setDate(conversation.getLastMessage().getTimestamp().getTime());
        ChatMessage.TextContent content = (ChatMessage.TextContent) conversation.getLastMessage().getContent();
        row.setLastMessage(content.getMessage());
      }
    }

    row.setBackgroundColor(conversation.isUnread() ?
        GetSocial.getConfiguration().getColor("notification-list-item.bg-color-unread") :
        GetSocial.getConfiguration().getColor("notification-list-item.bg-color-read"));

    return row;
  }

  @Override
  public void onClick(View v) {
    if (v instanceof AvatarView) {
      if (v.getParent() != null && v.getParent() instanceof ChatListRow) {
        ChatListRow row = (ChatListRow) v.getParent();

        ChatRoom conversation = (ChatRoom) row.getTag();
        InternalUser participant = conversation.getOtherParticipant();

        GetSocial.getInstance().onUserAvatarClickIntent(participant);
      }

    }
  }

  public ArrayList<ChatRoom> getChatRooms() {
    return chatRooms;
  }

  public void setChatRooms(ArrayList<ChatRoom> chatRooms) {
    this.chatRooms = chatRooms;
    notifyDataSetChanged();
  }

  public HashMap<String, InternalUser.PresenceType> getPresences() {
    return presences;
  }

  public void setPresences(HashMap<String, InternalUser.PresenceType> presences) {
    this.presences = presences;
    notifyDataSetChanged();
  }
}
