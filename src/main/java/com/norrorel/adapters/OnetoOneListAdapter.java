/*
 * Binds a list of BroadcastMessage rows into a chat-style ListView and picks each row's content by
 * content type: "0" or empty is text, "1" is an image, "2" is audio and "3" is video. getView puts
 * each row on the right or left by comparing its sender with the current user. Media rows are
 * filled from files in the Constants folders, or from downloads started through the inner
 * AsyncTasks and the DownloadFile service. A long press opens a copy/delete dialog, and delete
 * runs DeleteBroadcastMessage, which calls the server, removes the message from the in-memory data
 * controller and the database, rebuilds messageList and refreshes the list. Shared bitmap helpers
 * decode, rotate and size thumbnails into a square whose side is computed once per process.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.LeoForceApplication;
import com.norrorel.R;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.services.DownloadFile;
import com.norrorel.utils.Constants;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.json.XML;

/**
 * Every inflater lookup, dialog and intent here casts or uses context as an Activity, so the
 * adapter must be built with an Activity context.
 */
public class OnetoOneListAdapter extends BaseAdapter{

    /**
     * Side in pixels of the square image thumbnails, filled by getHeightWidth on first use.
     * Because it is static, all adapter instances share it, and it is computed once per process
     * from the first adapter's display density.
     */
    static int heightWidth = 0;
    /**
     * Holds the caller's list object itself, not a copy, so changes made by updateListView and by
     * a successful delete are visible to the caller.
     */
    private List<BroadcastMessage> messageList = null;
    private Context context = null;
    /**
     * Only text rows compare getMessageFrom against this field; image, audio and video rows
     * compare against the stored "userName" preference instead.
     */
    private String userName = "";
    /**
     * Assigned only when getView inflates a new row. Recycled rows and every content-type branch
     * inflate with the value stored by that earlier call.
     */
    LayoutInflater inflater = null;
    /**
     * When non-empty, the list rebuilt after a delete keeps only messages sent to or from this
     * contact; when empty, it keeps all messages of the broadcast.
     */
    private String contactSelected = "";
    /**
     * The first row uses the broadcast balloon when its text equals this value, and an image row
     * at position 0 shows it as a caption.
     */
    private String title = "";
    /**
     * Cached placeholder bitmap, filled by getNoImageBitmap and then reused by later
     * received-image rows instead of decoding the resource again.
     */
    Bitmap icon = null;

    public OnetoOneListAdapter(Context ctx, List<BroadcastMessage> list, String userName, String contactSelected, String title) {
        this.messageList = list;
        this.context = ctx;
        this.userName = userName;
        this.contactSelected = contactSelected;
        this.title = title;
    }

   /**
    * Decodes the placeholder drawable and keeps it in icon, so later binds can skip the decode by
    * checking icon for null.
    */
   public Bitmap getNoImageBitmap()
    {
        icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholderimage);
        return icon;
    }

    /**
     * Replaces the contents of the held list in place and redraws. The argument must be a
     * different object from messageList: the held list is cleared first, so passing the same list
     * would leave it empty.
     */
    public void updateListView(List<BroadcastMessage> list) {
        messageList.clear();
        messageList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Builds one row. It reuses the ViewHolder of a recycled view, sets the time, then clears
     * messageContainer and fills it for the row's content type. Each branch sets relativeRoot's
     * gravity to RIGHT for the user's own messages and LEFT for others, and tags the pressed view
     * with position so the dialog handlers can look the message up later.
     */
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        final ViewHolder viewHolder;
        if (view == null) {
            inflater = ((Activity) context).getLayoutInflater();
            // New rows are inflated with the parent only for layout parameters and are not
            // attached, because the ListView attaches the returned view itself.
            view = inflater.inflate(R.layout.onetoonechatdetailslistitem, viewGroup, false);

            // The holder caches the three lookups on the view's tag, so recycled rows skip
            // findViewById.
            viewHolder = new ViewHolder();

            viewHolder.time = (TextView) view.findViewById(R.id.createTime);
            viewHolder.messageContainer = (RelativeLayout) view.findViewById(R.id.messageContainer);
            viewHolder.relativeRoot = (RelativeLayout) view.findViewById(R.id.relativeRoot);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)view.getTag();
        }

        // Parses the server time pattern "yyyy-MM-dd'T'HH:mm:ss" and shows it as month, day, year
        // and a 12-hour time. K counts hours 0–11, so 14:07 prints as "2:07 PM" and 12:30 prints
        // as "0:30 PM". A string that does not parse is only logged.
        if (messageList.get(position).getMessageDateTime() != null) {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat sdfMonth = new SimpleDateFormat("MMM dd, yyyy K:mm aa");
            try {
                Date date = sdf.parse(messageList.get(position).getMessageDateTime());
                String dateStr = sdfMonth.format(date);
                viewHolder.time.setText(dateStr);
                System.out.println(dateStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Text branch. The container is cleared and textmessagelayout is inflated again on every
        // bind, because the recycled row may have held an image, audio or video view.
        if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(0)) ||
                messageList.get(position).getContentType().equalsIgnoreCase("")) {
                viewHolder.messageContainer.removeAllViews();
                View textMsgView = inflater.inflate(R.layout.textmessagelayout, viewHolder.messageContainer, false);
                viewHolder.messageContainer.addView(textMsgView);
                TextView textMessage = (TextView) viewHolder.messageContainer.findViewById(R.id.message);
                LinearLayout linearLayout = (LinearLayout) viewHolder.messageContainer.findViewById(R.id.messageBg);

                String msg = messageList.get(position).getMessageText();
                System.out.println("messageList.get(position).getMessageText() *****" + msg);

                textMessage.setText(messageList.get(position).getMessageText());
                // The tag holds the row index, so the long-press handler reads the position from
                // this view's latest bind, not from an earlier one.
                textMessage.setTag(position);

                // A long press shows the copy/delete dialog. Returning false leaves the event
                // unconsumed, unlike the media rows, whose handlers return true.
                textMessage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.copydeletedialog, null);
                        dialogBuilder.setView(dialogView);

                        final AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                        TextView copy = (TextView) dialogView.findViewById(R.id.copySelected);
                        TextView delete = (TextView) dialogView.findViewById(R.id.deleteSelected);

                        final int copydeleteposition = (int) v.getTag();

                        copy.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                                        context.getSystemService(Context.CLIPBOARD_SERVICE);
                                // Copies the message text to the system clipboard as plain text,
                                // under the label "YouAndI".
                                android.content.ClipData clip = ClipData.newPlainText("YouAndI", messageList.get(copydeleteposition).getMessageText());
                                clipboard.setPrimaryClip(clip);

                                dialog.dismiss();
                            }
                        });

                        // Delete first dismisses the dialog and needs a connection. The server
                        // call runs in DeleteBroadcastMessage with the message id and the row's
                        // getId, which the task treats as the broadcast id.
                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                if (Utils.isConnected(context)) {
                                    System.out.println("message tobe deleted***" + messageList.get(copydeleteposition).getMessageText() +
                                            " broadcastId" + messageList.get(copydeleteposition).getMessageID());
                                    DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                                    deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(),
                                            messageList.get(copydeleteposition).getId());
                                } else {
                                    Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                }
                            }
                        });
                        return false;
                    }
                });

                // The first row is the broadcast's opening message. If its text equals title, it
                // gets the broadcast balloon on its side; otherwise it gets the normal balloon.
                // Later rows choose only gray-right for the user's own messages and blue-left for
                // others.
                if(position ==0)
                {
                    if (messageList.get(position).getMessageFrom().equals(userName)) {

                        if(messageList.get(position).getMessageText().equals(title)) {
                            linearLayout.setBackgroundResource(R.drawable.balloon_broadcast_right);
                        } else{
                            linearLayout.setBackgroundResource(R.drawable.balloon_gray);
                        }
                        viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                    } else {

                        if(messageList.get(position).getMessageText().equals(title)) {
                            linearLayout.setBackgroundResource(R.drawable.balloon_broadcast_left);
                        } else {
                            linearLayout.setBackgroundResource(R.drawable.balloon_blue_left);
                        }
                        viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                    }
                    // Padding is set after the background because setBackgroundResource can
                    // replace the padding with the drawable's own.
                    linearLayout.setPadding(10, 10, 10, 10);
                 }
                else
                 {

                    if (messageList.get(position).getMessageFrom().equals(userName)) {
                        linearLayout.setBackgroundResource(R.drawable.balloon_gray);
                        linearLayout.setPadding(10, 10, 10, 10);
                        viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                    } else {
                        linearLayout.setBackgroundResource(R.drawable.balloon_blue_left);
                        linearLayout.setPadding(10, 10, 10, 10);
                        viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                    }
                }
        }
        else if(messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(1)))
                {
                    // Image branch. A pending send shows the local file in mediaData directly.
                    // Otherwise the name taken from the URL is looked up in the sent or inbox
                    // folder, and a received image that is not yet on disk gets a thumbnail and a
                    // tap-to-download handler.
                    System.out.println("messageList.get(position).getSentStatus() ******" + messageList.get(position).getSentStatus());

                    viewHolder.messageContainer.removeAllViews();
                    View imgMsgView = inflater.inflate(R.layout.imagetypemessage, viewHolder.messageContainer, false);
                    TextView textView = (TextView)imgMsgView.findViewById(R.id.imageWithText);
                    // Only the first row shows the broadcast title as a caption; the view is
                    // recreated on every bind, so later rows just hide it.
                    if(position == 0) {
                        textView.setVisibility(View.VISIBLE);
                        textView.setText(title);
                    }else{
                        textView.setVisibility(View.GONE);
                    }
                    viewHolder.messageContainer.addView(imgMsgView);

                    // MSG_PENDING means mediaData holds a local path that is still being sent, so
                    // the image is decoded from disk and always placed on the right.
                    if (messageList.get(position).getSentStatus()!= null &&
                            messageList.get(position).getSentStatus().equalsIgnoreCase("MSG_PENDING")) {
                        viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                        System.out.println("if image mediadata" + messageList.get(position).getMediaData());
                        ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.realImage);
                        System.out.println("messageList.get(position).getMediaData()******" + messageList.get(position).getMediaData());
                        loadBitmap(messageList.get(position).getMediaData(), imageview);

                    } else {
                        System.out.println("else  image ");

                        ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.realImage);
                        final ImageView downloadImage = (ImageView) viewHolder.messageContainer.findViewById(R.id.downloadIcon);
                        // Sent images use the URL exactly as stored; received images remove
                        // newlines and spaces first.
                        final String url = messageList.get(position).getMediaData();
                        imageview.setTag(position);

                        // A long press on a media row offers delete only, because copy is hidden.
                        // Returning true consumes the event, so no click fires after the long
                        // press.
                        imageview.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                                View dialogView = inflater.inflate(R.layout.copydeletedialog, null);

                                TextView copy = (TextView) dialogView.findViewById(R.id.copySelected);
                                copy.setVisibility(View.GONE);
                                dialogBuilder.setView(dialogView);

                                final AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                                TextView delete = (TextView) dialogView.findViewById(R.id.deleteSelected);

                                final int copydeleteposition = (int) v.getTag();

                                delete.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                        System.out.println("delete clicked *****");

                                        if (Utils.isConnected(context)) {
                                            System.out.println("internet there  *****");
                                            DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                                            deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(),
                                                    messageList.get(copydeleteposition).getId());
                                        } else {
                                            System.out.println("internet is not there  *****");
                                            Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                        }
                                    }
                                });
                                return true;
                            }
                        });


                        // Ownership here is checked against the stored "userName" preference,
                        // ignoring case, not against the userName field used by text rows.
                        if (messageList.get(position).getMessageFrom().equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {

                            /* sender*/
                            viewHolder.relativeRoot.setGravity(Gravity.RIGHT);

                            // The file name is everything after the last '/', for example
                            // ".../media/abc.jpg" gives "abc.jpg", which is looked up in
                            // pathToBUISent.
                            final String fileName = url.substring(url.lastIndexOf('/') + 1);
                            final File imgFile = new File(Constants.pathToBUISent + "/" + fileName);
                            if (imgFile.exists()) {
                                System.out.println(" image exist *******" + imgFile.getAbsolutePath());

                                Uri uri = Uri.fromFile(imgFile);
                                // Picasso resizes and center-crops to the same square that
                                // setLayoutParams gives the view, so the decoded bitmap matches
                                // the view's size.
                                int heightWidth = getHeightWidth();
                                setLayoutParams(imageview);
                                Picasso.with(context).load(uri).resize(heightWidth, heightWidth).centerCrop().
                                        placeholder(R.drawable.placeholderimage).error(R.drawable.no_image).into(imageview);

                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri imgUri = Uri.parse("file://" + Constants.pathToBUISent + "/" + fileName);
                                        intent.setDataAndType(imgUri, "image/*");

                                        context.startActivity(intent);
                                    }
                                });

                            } else {

                                // When the sent file is not on disk, the row shows the no_image
                                // drawable, and a tap explains that the media file is absent from
                                // storage.
                                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);

                                setParamaToImageView(imageview, largeIcon);

                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Utils.createDialog(context, "Sorry, this media file doesn't exist on your SD card");
                                    }
                                });
                            }
                        } else {
                            viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                            // Newlines and spaces are removed before the name is taken, so a
                            // wrapped URL still gives the same file name as the stored download.
                            String urltoLoad = messageList.get(position).getMediaData().replace("\n", "").replace(" ", "");

                            final String fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);
                            final File imgFile = new File(Constants.pathToBUIInbox + "/" + fileName);
                            if (imgFile.exists()) {
                                Uri uri = Uri.fromFile(imgFile);
                                int heightWidth = getHeightWidth();
                                setLayoutParams(imageview);
                                Picasso.with(context).load(uri).resize(heightWidth, heightWidth).centerCrop().
                                        placeholder(R.drawable.placeholderimage).error(R.drawable.no_image).into(imageview);

                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri imgUri = Uri.parse("file://" + Constants.pathToBUIInbox + "/" + fileName);
                                        intent.setDataAndType(imgUri, "image/*");

                                        context.startActivity(intent);

                                    }
                                });

                            } else {

                                System.out.println("fileName** " + fileName);
                                System.out.println("urltoLoad ****** " + urltoLoad);

                                // The download icon marks that the full image is not yet local;
                                // the tap handler below hides it when a download starts.
                                downloadImage.setVisibility(View.VISIBLE);

                                // The thumbnail name inserts "_thumb" before the extension, so
                                // "abc.jpg" becomes "abc_thumb.jpg", and the same swap is made in
                                // the URL. The name must contain a dot, or substring(-1) throws.
                                // Extensions other than png, jpg and jpeg leave tempFilename
                                // empty, which skips the cached-thumbnail check.
                                final int indexOfdot = fileName.lastIndexOf(".");
                                String tempFilename = "";
                                String extension = fileName.substring(indexOfdot);
                                System.out.println("extension ** " + extension);

                                if (extension.equalsIgnoreCase(".png")) {

                                    tempFilename = fileName.substring(0, indexOfdot) + "_thumb.png";
                                } else if (extension.equalsIgnoreCase(".jpg")) {
                                    tempFilename = fileName.substring(0, indexOfdot) + "_thumb.jpg";
                                    System.out.println("urltoLoad ****** "+ urltoLoad +" thumbFileName "+ tempFilename);

                                } else if (extension.equalsIgnoreCase(".jpeg")) {
                                    tempFilename = fileName.substring(0, indexOfdot) + "_thumb.jpeg";
                                }

                                final String thumbFileName = tempFilename;
                                final String thumbURl = urltoLoad.replace(fileName, thumbFileName);

                                System.out.println("thumbURl** " + thumbURl + " tempFilename** " + thumbFileName);

                                final File imgThumbFile = new File(Constants.pathToBUIThumbnail + "/" + thumbFileName);
                                // A cached thumbnail is decoded from the thumbnail folder.
                                // Otherwise a placeholder is shown at once, Picasso loads the
                                // remote thumbnail into the view, and DownloadBitmap fetches the
                                // same URL again so it is saved under pathToBUIThumbnail for later
                                // binds. Both write into the same view, and whichever finishes
                                // last sets the image.
                                if (!thumbFileName.equalsIgnoreCase("") && imgThumbFile.exists()) {
                                    System.out.println("thumbURL *****" + imgThumbFile.getAbsolutePath());
                                    loadBitmap(imgThumbFile.getAbsolutePath(), imageview);
                                } else {
                                    System.out.println("else *****" + imgThumbFile.getAbsolutePath());

                                    if (icon != null) {
                                        setParamaToImageView(imageview, icon);
                                    } else {

                                        Bitmap bitmap = getNoImageBitmap();
                                        setParamaToImageView(imageview, bitmap);
                                    }

                                    Picasso.with(context).load(thumbURl).placeholder(R.drawable.placeholderimage).error(R.drawable.no_image).into(imageview);

                                    DownloadBitmap downloader = new DownloadBitmap(imageview, downloadImage);
                                    downloader.execute(thumbURl, thumbFileName, Constants.pathToBUIThumbnail);
                                }

                                // The full file is checked again at tap time because it may have
                                // appeared since the row was bound. If it is still absent and the
                                // device is online, DownloadFile is started for pathToBUIInbox
                                // with messageType 1; if it exists, it opens in a viewer.
                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (!imgFile.exists()) {
                                            if (Utils.isConnected(context)) {
                                                downloadImage.setVisibility(View.GONE);

                                                Intent fileDownload = new Intent(context, DownloadFile.class);
                                                fileDownload.putExtra("pathToStore", Constants.pathToBUIInbox);
                                                fileDownload.putExtra("url", urltoLoad);
                                                fileDownload.putExtra("fileName", fileName);
                                                fileDownload.putExtra("messageType", 1);

                                                context.startService(fileDownload);
                                            } else {
                                                Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                            }

                                        } else {

                                            Intent intent = new Intent();
                                            intent.setAction(android.content.Intent.ACTION_VIEW);
                                            Uri imgUri = Uri.parse("file://" + Constants.pathToBUIInbox + "/" + fileName);
                                            intent.setDataAndType(imgUri, "image/*");

                                            context.startActivity(intent);

                                        }
                                    }
                                });
                            }
                        }
                    }
                } else if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(2))) {
                // Audio rows have no inflated layout: a fresh ImageView with the voice background
                // is the only tap target, and it is recreated on every bind.
                viewHolder.messageContainer.removeAllViews();
                ImageView imgView = new ImageView(context);
                viewHolder.messageContainer.addView(imgView);

                final String urltoLoad = messageList.get(position).getMediaData();
                final String fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);

                imgView.setPadding(10, 10, 10, 10);
                imgView.setBackgroundResource(R.drawable.voicebg);
                imgView.setAdjustViewBounds(true);

                // Tagging the new view with position lets the long-press handler find the message,
                // just as in the other branches.
                imgView.setTag(position);

                imgView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                        View dialogView = inflater.inflate(R.layout.copydeletedialog, null);

                        TextView copy = (TextView) dialogView.findViewById(R.id.copySelected);
                        copy.setVisibility(View.GONE);
                        dialogBuilder.setView(dialogView);

                        final AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                        TextView delete = (TextView) dialogView.findViewById(R.id.deleteSelected);

                        final int copydeleteposition = (int)v.getTag();

                        delete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();

                                DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                                deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(),
                                        messageList.get(copydeleteposition).getId());
                            }
                        });
                        return true;
                    }
                });

                // The user's own audio plays from pathToBUIVoiceSent on tap. If the file is not
                // there, the tap starts DownLoadAudio into that folder, and the task replaces this
                // click listener with a play listener when it finishes.
                if (messageList.get(position).getMessageFrom().equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {
                    viewHolder.relativeRoot.setGravity(Gravity.RIGHT);

                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                                final File playFile = new File(Constants.pathToBUIVoiceSent + "/" + fileName);
                                if (playFile.exists()) {
                                    Intent intent = new Intent();
                                    intent.setAction(android.content.Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.fromFile(playFile), "audio/*");
                                    context.startActivity(intent);

                                } else {
                                    if(Utils.isConnected(context)){

                                        DownLoadAudio downAudio = new DownLoadAudio(imgView);
                                        downAudio.execute(urltoLoad, fileName, Constants.pathToBUIVoiceSent, 2);
                                    }
                                    else{
                                        Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                    }
                                }

                         }
                    });

                } else {
                    // Received audio that is not on disk is downloaded into pathToBUIVoiceInbox as
                    // soon as the row binds, not on tap. Its play listener is attached by
                    // DownLoadAudio when the task ends, or here at once if the file already
                    // exists.
                    viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                    final File playFile = new File(Constants.pathToBUIVoiceInbox + "/" + fileName);
                    if (!playFile.exists()) {

                        if(Utils.isConnected(context)) {
                            DownLoadAudio downAudio = new DownLoadAudio(imgView);
                            downAudio.execute(urltoLoad, fileName, Constants.pathToBUIVoiceInbox, 2);
                        }
                        else{
                            Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                        }

                    } else {
                        imgView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(playFile), "audio/*");
                                context.startActivity(intent);
                            }
                        });

                    }
                }

                }
                else if(messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(3)))
                {
                /*  video type*/
                    System.out.println("messageList.get(position).getSentStatus() "+ messageList.get(position).getSentStatus());
                    // Pending video: shows progressbarlayout with a visible spinner and a
                    // thumbnail built from the local file in mediaData, on the right.
                    if (messageList.get(position).getSentStatus() != null  &&
                            messageList.get(position).getSentStatus().equalsIgnoreCase("MSG_PENDING")) {
                        viewHolder.messageContainer.removeAllViews();
                        View imgMsgView = inflater.inflate(R.layout.progressbarlayout, viewHolder.messageContainer, false);
                        viewHolder.messageContainer.addView(imgMsgView);
                        ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.bitmap);
                        viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                        ProgressBar progCircle = (ProgressBar)imgMsgView.findViewById(R.id.progressbar);
                        progCircle.setVisibility(View.VISIBLE);

                        // LoadVideoThumb extracts the frame off the UI thread and applies it in
                        // onPostExecute, so binding is not blocked by video decoding.
                        LoadVideoThumb loadVideoThumb = new LoadVideoThumb(messageList.get(position).getMediaData(), imageview);
                        loadVideoThumb.execute();

                    }else{

                    viewHolder.messageContainer.removeAllViews();
                    // Non-pending video reuses the image layout; the download icon doubles as a
                    // play overlay once the file is local.
                    View imgMsgView = inflater.inflate(R.layout.imagetypemessage, viewHolder.messageContainer, false);
                    viewHolder.messageContainer.addView(imgMsgView);

                    ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.realImage);
                    final ImageView downloadImage = (ImageView) viewHolder.messageContainer.findViewById(R.id.downloadIcon);
                    final ProgressBar  progCircle = (ProgressBar)viewHolder.messageContainer.findViewById(R.id.progressBar);

                    final String urltoLoad = messageList.get(position).getMediaData();
                    final String messageId = messageList.get(position).getMessageID();

                    final String fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);

                    imageview.setTag(position);

                    imageview.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
                            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                            View dialogView = inflater.inflate(R.layout.copydeletedialog, null);

                            TextView copy = (TextView) dialogView.findViewById(R.id.copySelected);
                            copy.setVisibility(View.GONE);
                            dialogBuilder.setView(dialogView);

                            final AlertDialog dialog = dialogBuilder.create();
                            dialog.show();
                            TextView delete = (TextView) dialogView.findViewById(R.id.deleteSelected);

                            final int copydeleteposition = (int) v.getTag();

                            delete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                                    deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(),
                                            messageList.get(copydeleteposition).getId());
                                }
                            });
                            return true;
                        }
                    });

                    // The user's own video plays from pathToBUIVideoSent with a play overlay when
                    // the file is present; otherwise the row shows no_image, and a tap explains
                    // that the file is absent.
                    if (messageList.get(position).getMessageFrom().
                            equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {

                        viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                        messageList.get(position).getSentStatus();

                        final File videoFile = new File(Constants.pathToBUIVideoSent + "/" + fileName);
                        if (videoFile.exists()) {

                            LoadVideoThumb loadVideoThumb = new LoadVideoThumb(videoFile.getAbsolutePath(), imageview);
                            loadVideoThumb.execute();

                            downloadImage.setVisibility(View.VISIBLE);
                            downloadImage.setImageDrawable(context.getResources().getDrawable(R.drawable.playvideoicon));

                            imageview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent tostart = new Intent(android.content.Intent.ACTION_VIEW);
                                    tostart.setDataAndType(Uri.fromFile(videoFile), "video/*");
                                    context.startActivity(tostart);
                                }
                            });

                        } else {

                            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image);
                            setParamaToImageView(imageview, largeIcon);

                            imageview.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Utils.createDialog(context, "Sorry, this media file doesn't exist on your SD card");
                                }
                            });
                        }

                    } else {

                        // MSG_DOWNLOADING is set on the row by the tap handler below, so rebinding
                        // a video that is being fetched shows the spinner and its thumbnail
                        // instead of the download icon. This branch attaches no click listener.
                        if(messageList.get(position).getSentStatus() != null &&
                                messageList.get(position).getSentStatus().equalsIgnoreCase("MSG_DOWNLOADING")) {

                            viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                            // Video thumbnails are named from the text before the first dot plus
                            // ".jpg", with no "_thumb" suffix. For example, "clip.mp4" gives
                            // "clip.jpg", and "a.b.mp4" gives "a.jpg".
                            final int indexOfdot = fileName.indexOf(".");
                            progCircle.setVisibility(View.VISIBLE);

                            final String thumbFileName = fileName.substring(0, indexOfdot) + ".jpg";
                            final String thumbURl = urltoLoad.replace(fileName, thumbFileName);

                            final File imgThumbFile = new File(Constants.pathToBUIThumbnail + "/" + thumbFileName);
                            // A cached thumbnail is decoded on the UI thread; otherwise
                            // DownloadBitmap fetches it and saves it into pathToBUIThumbnail, but
                            // only when the device is online.
                            if (imgThumbFile.exists()) {
                                System.out.println("imgThumbFile.exists() *****");
                                Bitmap bitmap = getBitmapFromPath(imgThumbFile.getAbsolutePath());

                                setParamaToImageView(imageview, bitmap);
                            }
                            else {
                                if (Utils.isConnected(context)) {
                                    System.out.println("MSG_DOWNLOADING else *****");
                                    DownloadBitmap downloader = new DownloadBitmap(imageview, downloadImage);
                                    downloader.execute(thumbURl, thumbFileName, Constants.pathToBUIThumbnail);
                                } else {
                                    Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                }
                            }

                        } else {

                            viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                            final File videoFile = new File(Constants.pathToBUIVideoInbox + "/" + fileName);
                            if (videoFile.exists()) {
                                LoadVideoThumb loadVideoThumb = new LoadVideoThumb(videoFile.getAbsolutePath(), imageview);
                                loadVideoThumb.execute();
                                downloadImage.setVisibility(View.VISIBLE);
                                downloadImage.setImageDrawable(context.getResources().getDrawable(R.drawable.playvideoicon));

                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        Intent intent = new Intent();
                                        intent.setAction(android.content.Intent.ACTION_VIEW);
                                        Uri imgUri = Uri.parse("file://" + Constants.pathToBUIVideoInbox + "/" + fileName);
                                        intent.setDataAndType(imgUri, "video/*");

                                        context.startActivity(intent);
                                    }
                                });
                            } else {


                                // A received video not yet on disk shows the download icon and a
                                // thumbnail, taken from the cache or from the network.
                                downloadImage.setVisibility(View.VISIBLE);
                                final int indexOfdot = fileName.indexOf(".");
                                final String thumbFileName = fileName.substring(0, indexOfdot) + ".jpg";
                                final String thumbURl = urltoLoad.replace(fileName, thumbFileName);

                                final File imgThumbFile = new File(Constants.pathToBUIThumbnail + "/" + thumbFileName);
                                if (imgThumbFile.exists()) {
                                    Bitmap bitmap = getBitmapFromPath(imgThumbFile.getAbsolutePath());

                                    setParamaToImageView(imageview, bitmap);
                                } 
                                else {

                                    if (Utils.isConnected(context)) {
                                        System.out.println("downloafing bitmap from others ");
                                        DownloadBitmap downloader = new DownloadBitmap(imageview, downloadImage);
                                        downloader.execute(thumbURl, thumbFileName, Constants.pathToBUIThumbnail);
                                    } else {
                                        Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                    }
                                }

                                imageview.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // The tap checks again whether the video exists: if so, it
                                        // plays. Otherwise, when online, it hides the icon, shows
                                        // the spinner, and starts DownloadFile for
                                        // pathToBUIVideoInbox with messageType 3 and the message
                                        // id.
                                        if (videoFile.exists()) {
                                            Intent tostart = new Intent(android.content.Intent.ACTION_VIEW);
                                            tostart.setDataAndType(Uri.fromFile(videoFile), "video/*");
                                            context.startActivity(tostart);
                                        } else {
                                            if (Utils.isConnected(context)) {
                                                System.out.println("downloafing original video ");

                                                downloadImage.setVisibility(View.GONE);
                                                progCircle.setVisibility(View.VISIBLE);

                                                Intent fileDownload = new Intent(context, DownloadFile.class);
                                                fileDownload.putExtra("pathToStore", Constants.pathToBUIVideoInbox);
                                                fileDownload.putExtra("url", urltoLoad);
                                                fileDownload.putExtra("messageId", messageId);
                                                fileDownload.putExtra("fileName", fileName);
                                                fileDownload.putExtra("messageType", 3);

                                                context.startService(fileDownload);
                                                // Only the in-memory message changes here. Nothing
                                                // calls notifyDataSetChanged, so the MSG_DOWNLOADING
                                                // branch appears the next time this row is bound.
                                                messageList.get(position).setSentStatus("MSG_DOWNLOADING");

                                            } else {
                                                Utils.createDialog(context, context.getResources().getString(R.string.nointernet));
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                    }
                }
        return view;
    }

    @Override
    public Object getItem(int i) {
        // Returns the BroadcastMessage at the given index in the shared list.
        return messageList.get(i);
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * Fetches an image with a plain GET that follows redirects, and decodes the body only on HTTP
     * 200. Any other status, a non-HTTP URL or any error returns null. The call blocks, so here it
     * is only called from AsyncTask background methods.
     */
    private Bitmap downloadBitmap(String url) {

        System.out.println("url***" + url);
        try{
            URL urll = new URL(url);
            URLConnection conn = urll.openConnection();
            if (!(conn instanceof HttpURLConnection))
                throw new IOException("Not an HTTP connection");

            try{
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.connect();
                int response = httpConn.getResponseCode();
                System.out.println("response***" + response);
                // The stream is fully decoded before returning, because the finally block
                // disconnects right after, even on this return path.
                if (response == HttpURLConnection.HTTP_OK) {
                    Bitmap bitmap  = BitmapFactory.decodeStream(httpConn.getInputStream());
                    System.out.println("bitmap***" +bitmap);
                    return bitmap;
                }
            }
            catch (Exception ex)
            {
                // Failures inside the request are rethrown as IOException and end in the outer
                // catch, so callers only ever receive a bitmap or null.
                throw new IOException("Error connecting");

            }
            finally
            {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

   /**
    * Posts the decode to the view's message queue, so it runs later on the UI thread, after the
    * current getView call returns. A null result leaves whatever image the view already had.
    */
   public void loadBitmap(final String resId, final ImageView imageView) {

       imageView.post(new Runnable() {
           @Override
           public void run() {

               Bitmap bitmap = getBitmapFromPath(resId);
               if (bitmap != null && imageView != null) {
                   setParamaToImageView(imageView, bitmap);
               }
           }
       });
   }

    /**
     * Returns false when the view's current BitmapWorkerTask is already loading the same data, so
     * no duplicate task starts. A task loading other data is cancelled, and true, as when no task
     * is attached, tells the caller to start a new one.
     */
    private static boolean cancelPotentialWork(String data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapDownloaderTask(imageView);

        if (bitmapWorkerTask != null) {
            final String bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData. equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Finds the task only through a DownloadedDrawable set as the view's drawable. Any other
     * drawable, or a task that has already been collected, gives null.
     */
    private static BitmapWorkerTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                final DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /**
     * Placeholder drawable that links an ImageView to its loading task. The weak reference lets
     * the task be collected without the drawable keeping it alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapWorkerTask bitmapDownloaderTask) {
            bitmapDownloaderTaskReference =
                    new WeakReference< BitmapWorkerTask>(bitmapDownloaderTask);
        }

        public BitmapWorkerTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Decodes a file path off the UI thread. data keeps the path so cancelPotentialWork can
     * compare it with a new request; it is written in doInBackground, so it stays "" until the
     * task runs.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private String data = "";
        private ImageView imageView;

        public BitmapWorkerTask(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0].toString();
            System.out.println("data ******"+ data);

            return getBitmapFromPath(data);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            System.out.println("bitmap ******"+ bitmap);
            // onPostExecute runs on the UI thread, so the view can be updated directly here.
            if (imageView != null && bitmap != null) {
                setParamaToImageView(imageView, bitmap);

            }
        }
    }

    /**
     * Downloads a thumbnail in the background, shows it if the ImageView has not been collected,
     * and saves it as pathToStore/fileName. The execute arguments must come in the order URL, file
     * name, folder.
     */
    class DownloadBitmap extends AsyncTask<String, Void, Bitmap> {

        private final WeakReference<ImageView> imageViewReference;
        private final  ImageView imageDownload;
        private  String URL = "";
        private String fileName = "";
        private String pathToStore = "";

        public DownloadBitmap(ImageView imageView, ImageView imageDownoad) {

            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.imageDownload = imageDownoad;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // The three parameters are kept in fields so onPostExecute, which receives only the
            // bitmap, knows where to save it.
            URL = params[0].toString();
            fileName = params[1].toString();
            pathToStore = params[2].toString();

            System.out.println("URL***" + URL);
            Bitmap bitmap = downloadBitmap(URL);
            System.out.println("bitmap***" + bitmap);

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (imageViewReference != null && bitmap != null) {

                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {

                    setParamaToImageView(imageView, bitmap);

                }
            }
            // Saving runs on the UI thread after the view is updated. The saved file is what later
            // getView calls find in the thumbnail folder.
            Utils.saveBitmap(pathToStore, bitmap, fileName, context);
        }
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, Utils.calculateInSampleSize
     * picks a subsampling factor for a 100 by 100 target, and the second decodes at that reduced
     * size. EXIF orientation 90, 180 or 270 then rotates the bitmap into a new copy; other
     * orientations, including flips, are left as they are. Any exception, such as an unreadable
     * file or a failed decode reaching the rotation, gives null.
     */
    public Bitmap getBitmapFromPath(String path) {
        Bitmap bitmap = null;
        try {

            System.out.println("path ********" + path);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            options.inSampleSize = Utils.calculateInSampleSize(options, 100, 100);
            options.inJustDecodeBounds = false;

            bitmap = BitmapFactory.decodeFile(path, options);
            System.out.println("bitmap ^^^^^" + bitmap);
            int orientation;
            ExifInterface exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,  ExifInterface.ORIENTATION_NORMAL);
            System.out.println("image orientation **" + orientation);

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                System.out.println("in if **" + orientation);
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                Matrix matrix = new Matrix();
                matrix.postRotate(270);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                Matrix matrix = new Matrix();
                matrix.postRotate(180);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        }catch(Exception e){
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Sizes the view to the shared square, sets the bitmap and uses CENTER_CROP, so a non-square
     * image fills the square with its longer side trimmed.
     */
    public void setParamaToImageView(ImageView imageview, Bitmap bitmap){

        setLayoutParams(imageview);
        imageview.setImageBitmap(bitmap);
        imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    /**
     * The parameters are RelativeLayout ones, so the image view is expected to sit in a
     * RelativeLayout. The light grey background with 2-pixel padding shows as a thin frame around
     * the image.
     */
    private void setLayoutParams(ImageView imageview)
    {
        int heightWidth = getHeightWidth();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                heightWidth,
                heightWidth
        );
        imageview.setLayoutParams(lp);
        imageview.setBackgroundColor(context.getResources().getColor(R.color.lightgrey));
        imageview.setPadding(2, 2, 2, 2);
    }

    /**
     * Converts 200 dp to pixels: density 2.0 gives 400 and 1.5 gives 300, and the int cast drops
     * any fraction. Once set, the static field is returned without reading the metrics again.
     */
    private int getHeightWidth()
    {
        if(heightWidth != 0){
            return heightWidth;
        }
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float density = displayMetrics.density;

        System.out.println("density ******" + density);
        heightWidth = (int) (density * 200);
        return heightWidth;
    }

    /**
     * Cached child views of a row, stored in the row's tag so recycled views skip findViewById.
     */
    public static class ViewHolder {
        public TextView time;
        public RelativeLayout messageContainer;
        public RelativeLayout relativeRoot;
    }

    /**
     * Deletes one message on the server, then in the in-memory data controller and the database,
     * rebuilds messageList from the broadcast and updates the broadcast's last-message summary.
     * execute takes the message id first and the broadcast id second.
     */
    private class DeleteBroadcastMessage extends AsyncTask {

        ProgressDialog dialog;
        String response = "";
        String messageId = "";

        @Override
        protected void onPreExecute() {
            // The spinner can be dismissed by the user, but that does not stop the request, and
            // onPostExecute still runs.
            dialog = new ProgressDialog(context);
            if (dialog != null) {
                dialog.setMessage("Deleting message...");
                dialog.setIndeterminate(false);
                dialog.setCancelable(true);
                dialog.show();
            }
            super.onPreExecute();
        }

        String broadcastId = "";

        @Override
        protected String doInBackground(Object[] objects) {

            messageId = objects[0].toString();
            broadcastId = objects[1].toString();
            System.out.println("msgId ***" + messageId);

            String userName = Utils.getStringPref(context, "userName");
            String authToken = Utils.getStringPref(context, "userAuthToken");
            String deviceID = Utils.getAndroidId(context);

            // The auth header joins the user name, auth token and device id with colons, all read
            // from local preferences and the device. The call blocks and runs on the background
            // thread.
            String tokenHeader = userName + ":" + authToken + ":" + deviceID;
            String URL = "http://" + Constants.SERVER + "/MessageApi/api/chathistory?messageid=" + messageId;
            response = ServiceDeligate.deleteBroadcastOrMessage(URL, tokenHeader);
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {

            if (dialog != null) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            try {
                // A null or empty reply changes nothing and shows no message.
                if (response != null && !response.equalsIgnoreCase("")) {

                    // The XML reply is converted to JSON. Success needs Response/StatusCode "OK"
                    // and Response/Status "Success", compared ignoring case. A reply missing
                    // either key throws and ends in the catch below.
                    JSONObject jobject = XML.toJSONObject(response);
                    System.out.println("jobject ********" + jobject);

                    String StatusCode = jobject.getJSONObject("Response").getString("StatusCode");
                    String Status = jobject.getJSONObject("Response").getString("Status");

                    if (StatusCode.equalsIgnoreCase("OK") && Status.equalsIgnoreCase("Success")) {
                            // The message is removed from the in-memory data first, then from the
                            // database. The list is rebuilt only when both succeed: a found index
                            // other than -1 and exactly one database row deleted.
                            int position = deleteMessage(messageId, broadcastId);
                            int isDeleted = Utils.getBroadcastMessageManager(context).deleteBroadcastMessage(messageId);

                            System.out.println("position ********" + position + " isDeleted **" + isDeleted);

                            if (position != -1 && isDeleted == 1) {
                                messageList.clear();
                                // Rebuilt from the broadcast's list in the data controller, the
                                // same list deleteMessage just removed the message from, so the
                                // deleted message is gone. A set contactSelected keeps only
                                // messages where it is sender or recipient.
                                ArrayList<BroadcastMessage> listOfBroadcasts = getBrodcastMessageList(broadcastId);

                                if (!contactSelected.equalsIgnoreCase("")) {
                                    for (int i = 0; i < listOfBroadcasts.size(); i++) {
                                        if (listOfBroadcasts.get(i).getMessageTo().equalsIgnoreCase(contactSelected) ||
                                                listOfBroadcasts.get(i).getMessageFrom().equalsIgnoreCase(contactSelected)) {

                                            messageList.add(listOfBroadcasts.get(i));
                                        }
                                    }
                                } else {
                                    messageList.addAll(listOfBroadcasts);
                                }

                                List<Broadcast> dbBroadcast = Utils.getBroadcastManager(context).getBroadcastById(broadcastId);
                                if (dbBroadcast != null &&
                                        dbBroadcast.size() > 0 &&
                                        messageList != null &&
                                        messageList.size() > 0) {

                                    // The last message of the rebuilt list summarises the
                                    // broadcast: its text for type "0", otherwise "Audio", "Photo"
                                    // or "Video", and "" for any other type. The update is skipped
                                    // when the broadcast is not in the database or the list is
                                    // empty.
                                    String messageType = messageList.get(messageList.size() - 1).getContentType();

                                    String lastMessage = "";
                                    if (messageType.equalsIgnoreCase(String.valueOf(0))) {
                                        lastMessage = messageList.get(messageList.size() - 1).getMessageText();
                                    } else if (messageType.equalsIgnoreCase(String.valueOf(2))) {
                                        lastMessage = "Audio";
                                    } else if (messageType.equalsIgnoreCase(String.valueOf(1))) {
                                        lastMessage = "Photo";
                                    } else if (messageType.equalsIgnoreCase(String.valueOf(3))) {
                                        lastMessage = "Video";
                                    }

                                    System.out.println("lastMessage *****" + lastMessage);

                                    Broadcast broadcast = dbBroadcast.get(0);
                                    broadcast.setLastMessageUpdated(lastMessage);

                                    Utils.getBroadcastManager(context).updateBroadcast(broadcast);
                                }

                                // Redraws the list from the rebuilt messageList, which is the same
                                // object the caller of the constructor holds.
                                notifyDataSetChanged();
                                System.out.println("notifyDataSetChanged ********");
                            } else {

                                // Shown when either the in-memory removal or the database delete
                                // failed, even though the server reported success.
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setMessage("Broadcast message is not deleted");
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                }).setTitle("Delete Broadcast");

                                Dialog dialog = builder.create();
                                dialog.show();

                            }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Broadcast message is not deleted");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).setTitle("Delete Broadcast");

                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(o);
        }

        /**
         * Searches the data controller's broadcasts for broadCastId and removes the first message
         * whose id matches, ignoring case. It returns that message's index in the broadcast's
         * list, or -1 when the broadcast or the message is not found. The removal changes the list
         * held by the data controller.
         */
        private int deleteMessage(String messageId, String broadCastId) {

            System.out.println("delete broadcast is called *****" + broadCastId);
            List<Broadcast> list = LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList();
            for (int i = 0; i < list.size(); i++) {

                if (broadCastId.equals(list.get(i).getId())) {
                    ArrayList<BroadcastMessage> msgList = list.get(i).getBroadcastList();

                    for (int j = 0; j < msgList.size(); j++) {
                        if (msgList.get(j).getMessageID().equalsIgnoreCase(messageId)) {
                            System.out.println("position of message founf and text " + msgList.get(j).getMessageText());
                            msgList.remove(j);
                            return j;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the data controller's own message list for the broadcast, not a copy. With
         * duplicate ids the last match wins, and the result is null when none match.
         */
        private ArrayList<BroadcastMessage> getBrodcastMessageList(String broadCastId) {

            ArrayList<BroadcastMessage> msgList = null;
            List<Broadcast> list = LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList();

            for (int i = 0; i < list.size(); i++) {

                if (broadCastId.equals(list.get(i).getId())) {
                    msgList = list.get(i).getBroadcastList();
                }
            }
            return msgList;
        }
    }

    /**
     * Takes a URL, file name, folder and numeric type. It downloads a thumbnail by swapping ".mp4"
     * for "_thumb.png" in the URL, saves it under fileName, and for type 3 builds a micro
     * thumbnail from the saved file.
     */
    private class DownLoadVideoThumb extends AsyncTask {

        ImageView imgView = null;
        String fileName = "";
        String URL = "";
        int fileType;
        Bitmap bMap = null;

        public DownLoadVideoThumb(ImageView imageView)
        {
            this.imgView = imageView;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            URL = params[0].toString();
            fileName = params[1].toString();

            String pathToStore = params[2].toString();
            this.fileType = Integer.parseInt(params[3].toString());

            System.out.println("url***" + URL + " fileName "+ fileName + " pathToStore "+ pathToStore +" fileType "+ fileType);
            Bitmap bitmap = downloadBitmap(URL.replace(".mp4", "_thumb.png"));
            System.out.println("bitmap***" + bitmap);

            Utils.saveBitmap(pathToStore, bitmap, fileName, context);
            File file = new File(pathToStore + "/" + fileName);
            if (fileType == 3) { // for video
                if (file.exists()) {
                    bMap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MICRO_KIND);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            if (fileType == 3) { // for video
                if (bMap != null) {
                    imgView.setImageBitmap(bMap);
                    imgView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                           // Maps the thumbnail name back to the video, so "clip_thumb.png"
                           // becomes "clip.mp4" in pathToBUIVideoInbox; nothing happens if that
                           // file is absent.
                           File originalVideo= new File(Constants.pathToBUIVideoInbox + "/"+ fileName.replace("_thumb.png", ".mp4"));
                           if(originalVideo.exists()) {
                                Uri myUri = Uri.parse(originalVideo.getAbsolutePath());
                             
                                Intent tostart = new Intent(android.content.Intent.ACTION_VIEW);
                                tostart.setDataAndType(myUri, "video/*");
                                context.startActivity(tostart);
                            }
                        }
                    });
                }
            }

            super.onPostExecute(o);
        }
    }

    /**
     * Extracts a micro-size frame from a local video in the background, then applies it with
     * setParamaToImageView. A null frame clears the image but still sizes the view to the square.
     */
    private class LoadVideoThumb extends AsyncTask {

        String path = "";
        Bitmap bitmap;
        ImageView imageView;

        LoadVideoThumb(String pathfrom, ImageView imgview) {
            this.path = pathfrom;
            this.imageView = imgview;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MICRO_KIND);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            setParamaToImageView(imageView, bitmap);
            super.onPostExecute(0);
        }
    }

    /**
     * Takes a URL, file name, folder and numeric type; the type is parsed from its string form, so
     * an Integer 2 works. Utils.downloadFile runs on the background thread.
     */
    private class DownLoadAudio extends AsyncTask {

        ImageView imgView = null;
        String fileName = "";
        String pathToStore = "";
        String URL = "";
        int fileType;
        Bitmap bMap = null;

        public DownLoadAudio(ImageView imageView)
        {
            this.imgView = imageView;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            URL = params[0].toString();
            fileName = params[1].toString();
            pathToStore = params[2].toString();
            this.fileType = Integer.parseInt(params[3].toString());

            Utils.downloadFile(URL, pathToStore, fileName, fileType);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The play listener is attached whether or not the download produced the file, and it
            // points to pathToStore/fileName as recorded in doInBackground.
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File playFile = new File(pathToStore + "/" + fileName);
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(playFile.getAbsoluteFile()), "audio/*");
                    context.startActivity(intent);
                }
            });
            super.onPostExecute(o);
        }
    }
}
