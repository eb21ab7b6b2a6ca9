package dk.dravavia.swanmobile.util.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;

/**
 * Row for a group member's phone number, with dial and SMS shortcuts.
 */
public class GroupMemberViewHolder extends RecyclerView.ViewHolder {

	private static final String TEL_PREFIX = "tel:";
	private static final String SMS_PREFIX = "smsto:";

	private final TextView groupMemberPhoneTv;
	private final ImageView callIv;
	private final ImageView smsIv;

	private String phoneNumber;

	public GroupMemberViewHolder(View groupMemberLayout) {
		super(groupMemberLayout);

		groupMemberPhoneTv = (TextView) groupMemberLayout.findViewById(R.id.groupMemberPhoneTv);

		callIv = (ImageView) groupMemberLayout.findViewById(R.id.callIv);
		smsIv = (ImageView) groupMemberLayout.findViewById(R.id.smsIv);

		callIv.setOnClickListener(this::call);

		smsIv.setOnClickListener(this::sendSms);
	}

	/**
	 * Hides the call and SMS icons
	 */
	public void hideCommunicationIcons() {
		callIv.setVisibility(View.GONE);
		smsIv.setVisibility(View.GONE);
	}

	/**
	 * Shows the call and SMS icons
	 */
	public void showCommunicationIcons() {
		callIv.setVisibility(View.VISIBLE);
		smsIv.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the phone number for this view holder
	 *
	 * @param phone The phone number to use in this view holder
	 */
	public void setGroupMemberPhone(@NonNull String phone) {
		// An empty or null number changes nothing: the text, the tint and the stored number keep
		// their earlier values.
		if (TextUtils.isEmpty(phone)) {
			return;
		}

		phoneNumber = phone;
		groupMemberPhoneTv.setText(phone);

		int color = ContextCompat.getColor(itemView.getContext(), R.color.dark_green);
		// mutate() keeps the tint on this row's drawable and stops it reaching other rows that
		// share the resource.
		callIv.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
		smsIv.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * Click handler for the {@link #callIv}
	 *
	 * @param view The callback view
	 */
	private void call(@NonNull View view) {
		// Until a number is set, tapping does nothing.
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}

		// ACTION_DIAL opens the dialer with the number filled in and does not place the call.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(TEL_PREFIX + phoneNumber));
		view.getContext().startActivity(intent);
	}

	/**
	 * Click handler for the {@link #smsIv}
	 *
	 * @param view The callback view
	 */
	private void sendSms(@NonNull View view) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}

		// The smsto: URI opens a messaging app addressed to the number, for example "smsto:12345".
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(SMS_PREFIX + phoneNumber));
		view.getContext().startActivity(intent);
	}
}
