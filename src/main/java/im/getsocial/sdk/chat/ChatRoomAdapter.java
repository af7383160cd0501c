package im.getsocial.sdk.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import im.getsocial.sdk.chat.UI.components.ChatRow;
import im.getsocial.sdk.chat.UI.components.ChatStatusRow;
import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.resources.entities.InternalUser;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomAdapter extends BaseAdapter {

  public interface ChatRoomAdapterListener {
    public void avatarLongClicked(InternalUser user);
  }

  private List<ChatMessage> messages = new ArrayList<ChatMessage>();
  private ChatMessage statusMessage = null;
  private ChatRoomAdapterListener chatRoomAdapterListener;

  @Override
  public int getCount() {
    int count = messages.size();
    if (statusMessage != null) {
      count++;
    }
    return count;
  }

  @Override
  public ChatMessage getItem(int position) {
    return messages.get(position);
  }

  public ChatMessage getTextMessage(int position) {
    if (position >= getCount()) {
      return null;
    }
    if (statusMessage != null) {
      if (position == getCount() - 1) {
        return null;
      }
    }
    ChatMessage message = messages.get(position);
    if (ChatMessage.isTextMessage(message)) {
      return message;
    }
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    // last is status view
    if (position == getCount() - 1 && statusMessage != null) {
      ChatStatusRow row;
      if (convertView == null || convertView instanceof ChatRow) {
        row = new ChatStatusRow(parent.getContext());
      } else {
        row = (ChatStatusRow) convertView;
      }
      ChatMessage message = statusMessage;
      // the tag keeps a row from being handed the same message again on every redraw
      if (message.getType().equals(ChatMessage.MessageType.STATUS) && row.getTag() != message) {
        row.setTag(message);
        row.addStatus(message);
      }
      return row;
    }

    // reuse or inflate
    final ChatRow row;
    if (convertView == null || convertView instanceof ChatStatusRow) {
      row = new ChatRow(parent.getContext());

    } else {
      row = (ChatRow) convertView;
    }

    // message
    final ChatMessage msg = getItem(position);

    if (!msg.wasSentByMe()) {
      row.setAvatar(msg.getSender().getAvatarUrl());
      row.setDate(msg.getSender().getDisplayName(), msg.getTimestamp().getTime());
      row.setAvatarClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          InternalUser user = msg.getSender();
          GetSocial.getInstance().onUserAvatarClickIntent(user);
        }
      });

      row.setAvatarLongClickListener(new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

          if (chatRoomAdapterListener != null) {
            InternalUser user = msg.getSender();
            chatRoomAdapterListener.avatarLongClicked(user);
            return true;
          }
          return false;
        }
      });
    } else {
      row.setDate(null, msg.getTimestamp().getTime());
    }
    row.updateMessageView(msg.wasSentByMe());
    row.setMessage(msg);

    return row;
  }

  public void setMessages(List<ChatMessage> messages) {
    this.messages.clear();
    this.messages.addAll(messages);
    notifyDataSetChanged();
  }

  public List<ChatMessage> getMessages() {
    return messages;
  }

  public void addMessage(ChatMessage message) {
    if (message.getType().equals(ChatMessage.MessageType.STATUS)) {
      statusMessage = message;
      notifyDataSetChanged();
    } else if (message.getType().equals(ChatMessage.MessageType.PRESENCE)) {
    } else if (message.getType().equals(ChatMessage.MessageType.TEXT)) {
      messages.add(message);
      notifyDataSetChanged();
    }
  }

  public ChatRoomAdapterListener getChatRoomAdapterListener() {
    return chatRoomAdapterListener;
  }

  public void setChatRoomAdapterListener(ChatRoomAdapterListener chatRoomAdapterListener) {
    this.chatRoomAdapterListener = chatRoomAdapterListener;
  }

  public void invalidateStatusMessage() {
    this.statusMessage = null;
  }
}
