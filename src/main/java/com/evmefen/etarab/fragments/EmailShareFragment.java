/*
 * Screen for sharing one item by email. It shows the item's name, artist and image, prefills the
 * sender, and on Post sends the item with the sender and receiver text to the cloud service.
 * Replies arrive through two Handlers subscribed to the image and share request types in onStart
 * and unsubscribed in onStop. The image handler applies only the bitmap for this item's url. The
 * share handler shows the returned text, and on success also leaves the screen.
 */
package com.evmefen.etarab.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmefen.etarab.EmptyClickListener;
import com.evmefen.etarab.Preferences;
import com.evmefen.etarab.R;
import com.evmefen.etarab.Utils;
import com.evmefen.etarab.data.Cloud;
import com.evmefen.etarab.data.RequestType;
import com.evmefen.etarab.entities.ShareableItem;
import com.evmefen.etarab.net.UnsuccessfulRequestException;

public class EmailShareFragment extends EtarabFragment {

    private static final String ITEM = "ITEM";
    /**
     * Restored from the arguments in onCreate, before onCreateView reads its name and artist.
     */
    private ShareableItem item;
    private ImageView icon;
    private TextView name;
    private TextView artist;
    private EditText message;
    private EditText sender;
    private EditText receiver;
    private Button postButton;

    public static EmailShareFragment create(ShareableItem item) {
        Bundle args = new Bundle();
        args.putSerializable(ITEM, item);
        EmailShareFragment fragment = new EmailShareFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = (ShareableItem) getArguments().getSerializable(ITEM);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.email_sharing_screen, container, false);
        root.setOnClickListener(new EmptyClickListener());
        icon = (ImageView) root.findViewById(R.id.icon);
        name = (TextView) root.findViewById(R.id.name);
        name.setText(item.getName());
        artist = (TextView) root.findViewById(R.id.artist);
        artist.setText(item.getArtist());
        message = (EditText) root.findViewById(R.id.message);
        sender = (EditText) root.findViewById(R.id.sender);
        // Prefilled from the stored USERNAME preference, or empty when it is unset.
        sender.setText(Preferences.getPreferences().getString("USERNAME", ""));
        receiver = (EditText) root.findViewById(R.id.receiver);
        postButton = (Button) root.findViewById(R.id.post);
        postButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                post();
            }
        });
        return root;
    }

    private Handler onImageDownload;
    private Handler onShared;

    @Override
    public void onStart() {
        super.onStart();
        // Both handlers are rebuilt on every start and refer to the current view fields.
        onImageDownload = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                // A bitmap is applied only when its url matches this item's image url; results for
                // any other url are ignored.
                if (item.getImageUrl().equals(msg.getData().getString("url"))) {
                    icon.setImageBitmap((Bitmap) msg.obj);
                }
            };
        };
        onShared = new Handler() {

            @Override
            public void handleMessage(android.os.Message msg) {
                // An exception in obj is only logged. Otherwise obj is the text shown to the user,
                // and on success the screen also closes by popping the back stack.
                boolean successful = msg.arg1 == Cloud.SUCCESS;
                if (msg.obj instanceof UnsuccessfulRequestException) {
                    Log.e("EmailShare", "Baad", (UnsuccessfulRequestException) msg.obj);
                } else {
                    if (successful) {
                        Utils.showAlertDialog((String) msg.obj);
                        getFragmentManager().popBackStack();
                    } else {
                        Utils.showAlertDialog((String) msg.obj);
                    }
                }
            };
        };
        // Both handlers are registered before the image download is requested.
        Cloud.INSTANCE.subscribe(RequestType.DOWNLOAD_IMAGE, onImageDownload);
        Cloud.INSTANCE.subscribe(RequestType.SHARE_BY_EMAIL, onShared);
        Cloud.INSTANCE.downloadImage(item.getImageUrl());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unsubscribing on stop keeps later replies from reaching this screen's views.
        Cloud.INSTANCE.unsubscribe(onImageDownload);
        Cloud.INSTANCE.unsubscribe(onShared);
    }

    @Override
    public void onLanguageChange() {
        postButton.setText(R.string.post);
        message.setHint(R.string.message_optional);
        receiver.setHint(R.string.receiver);
    }

    private void post() {
        // Sends the sender and receiver text as typed. The outcome comes back through onShared.
        Cloud.INSTANCE.shareByEmail(item, sender.getText().toString(), receiver.getText().toString());
    }
}
