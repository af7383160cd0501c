/*
 * Shows the entities fetched once for a guid and list type, and reports the row the user taps or,
 * when the view is left without a tap, a cancel. Loading starts on the first onResume: the fetch
 * fills the adapter's backing list, and each row then fetches its own avatar, checking before it
 * applies the image that the row was not rebound to another entity meanwhile.
 */
package im.getsocial.sdk.core.UI.content;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.getsocial.sdk.core.UI.ContentView;
import im.getsocial.sdk.core.UI.components.AvatarView;
import im.getsocial.sdk.core.Utilities;
import im.getsocial.sdk.core.configuration.Configuration;
import im.getsocial.sdk.core.observers.OperationObserver;
import im.getsocial.sdk.core.operation.OperationBase;
import im.getsocial.sdk.core.operation.OperationHandler;
import im.getsocial.sdk.core.operations.GetCoreEntityList;
import im.getsocial.sdk.core.operations.GetImage;
import im.getsocial.sdk.core.resources.entities.CoreEntity;
import im.getsocial.sdk.core.util.Log;

import java.util.ArrayList;

/**
 * A list of entities (e.g. the users someone follows) to pick one from.
 */
public class CoreEntityList extends ContentView {
    private static final String TAG = CoreEntityList.class.getSimpleName();

    public interface OnCoreEntitySelectedListener {
        void onCoreEntitySelected(CoreEntity entity);

        /** the list was left without a choice */
        void onCancel();
    }

    /**
     * Backing list of the adapter; it is only appended to, on the first successful load.
     */
    private final ArrayList<CoreEntity> entities = new ArrayList<>();
    private final EntityAdapter adapter = new EntityAdapter();
    private String guid;
    private GetCoreEntityList.EntityListType listType;
    private OnCoreEntitySelectedListener listener;
    private boolean loaded;
    /**
     * Set by any tap and never cleared, so a later previous() on this view reports no cancel.
     */
    private boolean chosen;

    public CoreEntityList(Context context) {
        super(context);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        // This list has no headers, so position indexes entities directly.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            chosen = true;
            if (listener != null) {
                listener.onCoreEntitySelected(entities.get(position));
            }
        });
        addStaticView(listView);
        // Zero height with weight 1 lets the list take the space its parent has left.
        listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * @param listType the entities to list, related to the guid
     * @param unused   kept for callers; has no effect
     */
    public void setListType(GetCoreEntityList.EntityListType listType, boolean unused) {
        this.listType = listType;
    }

    public void setOnCoreEntitySelectedListener(OnCoreEntitySelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads once per instance, whether that load succeeds or fails; guid and list type must be
        // set before the first resume.
        if (loaded) {
            return;
        }
        loaded = true;
        setLoading(true);
        GetCoreEntityList getCoreEntityList = new GetCoreEntityList();
        getCoreEntityList.guid = guid;
        getCoreEntityList.type = listType;
        getCoreEntityList.setObserver(new OperationObserver(true) {
            @Override
            protected void onSuccess(OperationBase operation) {
                setLoading(false);
                // Appended first and then announced, so the adapter sees the new count on its next
                // pass.
                entities.addAll(((GetCoreEntityList) operation).entities);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFailure(OperationBase operation) {
                setLoading(false);
                // The list stays empty; loaded is already true, so later resumes do not try again.
                Log.e(TAG, "Could not load the list of " + guid);
            }
        });
        OperationHandler.getInstance().execute(getCoreEntityList);
    }

    @Override
    public void previous() {
        if (!chosen && listener != null) {
            listener.onCancel();
        }
        super.previous();
    }

    private class EntityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return entities.size();
        }

        @Override
        public CoreEntity getItem(int position) {
            return entities.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; entities are only ever appended, so a position keeps its entity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row was built by this method, so its avatar is child 0 and its name child
            // 1, which the code below relies on.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(scale(10), scale(10), scale(10), scale(10));
                AvatarView avatar = new AvatarView(getContext());
                avatar.setRoundSquare(true);
                row.addView(avatar, new LayoutParams(scale(36), scale(36)));
                TextView name = new TextView(getContext());
                name.setPadding(scale(10), 0, 0, 0);
                Utilities.setTextStyle(name, Configuration.getInstance().getTextStyle("entity-name.text-style"));
                row.addView(name);
            }
            final CoreEntity entity = getItem(position);
            final AvatarView avatar = (AvatarView) row.getChildAt(0);
            ((TextView) row.getChildAt(1)).setText(entity.getDisplayName());
            // Cleared first so a recycled row does not show the previous entity's picture while
            // the new one loads.
            avatar.setBitmap(null);
            avatar.setTag(entity);
            // A fetch is sent on every bind, including a row rebound to the same entity while
            // scrolling.
            GetImage getImage = new GetImage(entity.getAvatarUrl(), scale(36), scale(36));
            getImage.setObserver(new OperationObserver(true) {
                @Override
                protected void onSuccess(OperationBase operation) {
                    // the row may show another entity by now
                    if (avatar.getTag() == entity) {
                        avatar.setBitmap(((GetImage) operation).bitmap);
                    }
                }

                // A failed fetch leaves the avatar cleared.
                @Override
                protected void onFailure(OperationBase operation) {
                }
            });
            OperationHandler.getInstance().sendOperation(getImage);
            return row;
        }
    }
}
