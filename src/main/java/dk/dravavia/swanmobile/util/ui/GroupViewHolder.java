package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.group.Group;
import dk.dravavia.swanmobile.groupdetail.GroupDetailActivity;
import dk.dravavia.swanmobile.util.listener.GroupStateChangeListener;

/**
 * Row for a group with a subscription checkbox. Tapping the name opens GroupDetailActivity with
 * the group under GROUP_PARCELABLE.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder  {

	public static final String GROUP_PARCELABLE = "group";

	private final TextView groupNameTv;
	private final CheckBox subscribeCb;
	private final Drawable groupDrawable;

	private Group group;
	private GroupStateChangeListener groupStateChangeListener;
	private boolean localCheckEnabled;

	public GroupViewHolder(View groupLayout) {
		super(groupLayout);

		groupNameTv = (TextView) groupLayout.findViewById(R.id.groupNameTv);
		groupNameTv.setOnClickListener((View view) -> {
			Context context = view.getContext();
			Intent intent = new Intent(context, GroupDetailActivity.class);
			intent.putExtra(GROUP_PARCELABLE, group);

			context.startActivity(intent);
		});

		subscribeCb = (CheckBox) groupLayout.findViewById(R.id.groupSubscribtionCb);
		subscribeCb.setOnCheckedChangeListener((CompoundButton compoundButton, boolean checked) -> {
			// Skips checks made by showSubscribed() during binding, so only user taps change the
			// group and notify the listener.
			if(localCheckEnabled) return;
			// The group is updated before the listener runs, so the listener sees the new state.
			group.setSubscribed(checked);

			if(groupStateChangeListener != null) groupStateChangeListener.subscriptionChanged(group);
		});

		// Index 0 is the left compound drawable, so the name view's layout must supply one.
		groupDrawable = groupNameTv.getCompoundDrawables()[0];
		// The icon stays gray until setGroup() recolours it.
		groupDrawable.setColorFilter(ResourcesCompat.getColor(groupLayout.getResources(), android.R.color.darker_gray, null),
				PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Sets the group for this view holder
	 *
	 * @param group The group for this view holder
	 */
	public void setGroup(@NonNull final Group group) {
		this.group = group;

		groupNameTv.setText(group.getName());
		showSubscribed(group.hasSubscribed());
	}

	/**
	 * Let this view holder know whether the user is subscribed to its associated group
	 *
	 * @param isSubscribed When true the user is subscribed
	 */
	private void showSubscribed(final boolean isSubscribed) {
		// Green means subscribed, red means not subscribed.
		final @ColorRes int res = (isSubscribed) ? R.color.dark_green : R.color.dark_red;
		final @ColorInt int color = ResourcesCompat.getColor(itemView.getResources(), res, null);

		groupDrawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

		// setChecked fires the change listener right away, so this flag has to be set before the
		// call and cleared after it.
		localCheckEnabled = true;
		subscribeCb.setChecked(isSubscribed);
		localCheckEnabled = false;
	}

	/**
	 * Sets a {@link GroupStateChangeListener} for this view holder
	 *
	 * @param listener The listener to set
	 */
	public void setGroupStateChangeListener(final GroupStateChangeListener listener) {
		this.groupStateChangeListener = listener;
	}
}
