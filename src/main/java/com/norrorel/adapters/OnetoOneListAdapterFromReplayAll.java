/*
 * Shows a list of broadcast messages as chat rows, choosing a text, image, voice or video layout
 * for each message from its content type. Each row is placed right or left depending on whether
 * the sender matches the current user. Media are looked for as local files first. When a file is
 * missing, AsyncTask subclasses download the thumbnail or the full file over HTTP into fixed
 * directories, then update the row's ImageView on the UI thread. Long-pressing any message opens a
 * dialog whose delete action runs DeleteBroadcastMessage, which calls the server, removes the
 * message from the shared data controller and the message manager, and reloads the rows.
 */
package com.norrorel.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrorel.LeoForceApplication;
import com.norrorel.R;
import com.norrorel.model.Broadcast;
import com.norrorel.model.BroadcastMessage;
import com.norrorel.utils.Constants;
import com.norrorel.utils.ServiceDeligate;
import com.norrorel.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The list passed to the constructor is the adapter's backing store, so getCount, getItem and
 * every row binding read it directly. Its contents are replaced in place rather than swapped for a
 * new list.
 */
public class OnetoOneListAdapterFromReplayAll extends BaseAdapter {

    /**
     * The reference is kept exactly as given. updateListView and a successful delete therefore
     * clear and refill the caller's own list object, not a private copy.
     */
    private List<BroadcastMessage> messageList = null;
    /**
     * The context must be an Activity: getView and every long-press dialog cast it to Activity to
     * reach a LayoutInflater. It is also used to start the viewer intents and to read preferences.
     */
    private Context context = null;
    /**
     * Used only by text rows, which compare it with getMessageFrom case-sensitively. Image, voice
     * and video rows compare the sender with the "userName" preference instead, ignoring case.
     */
    private String userName = "";

    /**
     * Set only when getView inflates a new row. The content-type branches reuse it even when a
     * recycled row is bound, so they rely on at least one row having been inflated by this adapter
     * first.
     */
    LayoutInflater inflater = null;

    public OnetoOneListAdapterFromReplayAll(Context ctx, List<BroadcastMessage> list, String userName) {
        messageList = list;
        context = ctx;
        this.userName = userName;

    }

    /**
     * Clears the backing list, copies in the new messages and calls notifyDataSetChanged, so every
     * visible row is bound again through getView.
     */
    public void updateListView(List<BroadcastMessage> list) {
        messageList.clear();
        messageList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * The holder is cached in the row's tag so that recycled rows skip findViewById.
     * messageContainer is emptied and refilled on every bind, because its content depends on the
     * message type.
     */
    public static class ViewHolder {

        public RelativeLayout messageContainer;
        public TextView time;
        public RelativeLayout relativeRoot;
    }

    /**
     * Builds one row in three steps: reuse or inflate the row shell, format the timestamp, then
     * branch on content type to fill messageContainer and set alignment, click and long-press
     * handlers. Content type "0" or an empty string means text, "1" image, "2" voice and "3"
     * video.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final ViewHolder viewHolder;

        if (convertView == null) {

            inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.onetoonechatdetailslistitem, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.time = (TextView) convertView.findViewById(R.id.createTime);
            viewHolder.messageContainer = (RelativeLayout) convertView.findViewById(R.id.messageContainer);
            viewHolder.relativeRoot = (RelativeLayout) convertView.findViewById(R.id.relativeRoot);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Converts the server timestamp from the yyyy-MM-dd'T'HH:mm:ss form into the display form.
        // Because K gives hours 0 to 11, 14:05 shows as "2:05 PM" and 12:30 shows as "0:30 PM". A
        // null value or a parse failure leaves the time view as it is.
        if (messageList.get(position).getMessageDateTime() != null) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy K:mm aa");
            Date date;
            try {
                date = df.parse(messageList.get(position).getMessageDateTime());
                String updated = dateFormatter.format(date);
                viewHolder.time.setText(updated);
                System.out.println(updated);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // The content type is compared as a string: "0" and "" both select the text layout. A null
        // content type would throw a NullPointerException here.
        if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(0)) || messageList.get(position).getContentType().equalsIgnoreCase("")) {
            // The container is cleared first because a recycled row still holds the layout
            // inflated for the message it showed before.
            viewHolder.messageContainer.removeAllViews();
            View textMsgView = inflater.inflate(R.layout.textmessagelayout, viewHolder.messageContainer, false);
            viewHolder.messageContainer.addView(textMsgView);
            // The lookup is scoped to messageContainer, which now holds only the newly inflated
            // layout, so the id resolves to this row's text view.
            TextView textMessage = (TextView) viewHolder.messageContainer.findViewById(R.id.message);
            LinearLayout linearLayout = (LinearLayout) viewHolder.messageContainer.findViewById(R.id.messageBg);
            textMessage.setText(messageList.get(position).getMessageText());

            // The adapter position is stored on the view so the long-press handler can find its
            // message. The handler reads messageList at click time, so the index refers to
            // whatever the list holds at that moment.
            textMessage.setTag(position);
            // A long press builds a dialog from copydeletedialog with copy and delete actions.
            // Each action dismisses the dialog before doing its work.
            textMessage.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View view = inflater.inflate(R.layout.copydeletedialog, null);
                    builder.setView(view);
                    final Dialog dialog = builder.create();
                    dialog.show();

                    TextView copy = (TextView) view.findViewById(R.id.copySelected);
                    TextView delete = (TextView) view.findViewById(R.id.deleteSelected);

                    final int copydeleteposition = (Integer) v.getTag();

                    // Copy places the message text on the system clipboard as a plain-text
                    // ClipData.
                    copy.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Gets a handle to the clipboard service.
                            ClipboardManager clipboard = (ClipboardManager)
                                    context.getSystemService(Context.CLIPBOARD_SERVICE);
                        /* Creates a new text clip to put on the clipboard */
                            ClipData clip = ClipData.newPlainText("YouAndI", messageList.get(copydeleteposition).getMessageText());

                            // Set the clipboard's primary clip.
                            clipboard.setPrimaryClip(clip);

                            dialog.dismiss();
                        }

                    });

                    // Delete starts the background task with getMessageID and getId in that order.
                    // DeleteBroadcastMessage reads them back as params[0] (message id) and
                    // params[1] (broadcast id).
                    delete.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                            System.out.println("message tobe deleted***" + messageList.get(copydeleteposition).getMessageText());
                            DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                            deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(), messageList.get(copydeleteposition).getId());

                        }

                    });

                    // Returning false reports the long press as not consumed. The media rows below
                    // return true instead.
                    return false;
                }
            });

            // The first row uses the broadcast balloon drawables. Later rows use gray for the
            // user's own messages and blue-left for others. In both cases own messages align
            // right.
            if (position == 0) {
                if (messageList.get(position).getMessageFrom().equals(userName)) {
                    linearLayout.setBackgroundResource(R.drawable.balloon_broadcast_right);
                    viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                } else {
                    linearLayout.setBackgroundResource(R.drawable.balloon_broadcast_left);
                    viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                }
                // Padding is set after the background because setting a background drawable that
                // carries its own padding replaces the view's padding.
                linearLayout.setPadding(10, 10, 10, 10);
            } else {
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
        } else if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(1))) {
            viewHolder.messageContainer.removeAllViews();
            View imgMsgView = inflater.inflate(R.layout.imagetypemessage, viewHolder.messageContainer, false);
            viewHolder.messageContainer.addView(imgMsgView);
            // realImage holds the picture. downloadIcon is an overlay that is shown while the full
            // image is not yet on the device.
            final ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.realImage);
            final ImageView downloadImage = (ImageView) viewHolder.messageContainer.findViewById(R.id.downloadIcon);
            // The last path segment of this media URL becomes the local file name used for every
            // lookup in this branch.
            final String url = messageList.get(position).getMediaData();

            String urltoLoad = "";

            // The position tag lets the long-press handler find the message, as in the text
            // branch.
            imageview.setTag(position);


            System.out.println("url *******" + url);
            // The media long-press dialog hides the copy option, leaving only delete. Returning
            // true consumes the event, so the click listener set below does not also fire.
            imageview.setOnLongClickListener(new OnLongClickListener() {


                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View view = inflater.inflate(R.layout.copydeletedialog, null);
                    TextView copySelected = (TextView) view.findViewById(R.id.copySelected);
                    copySelected.setVisibility(View.GONE);
                    builder.setView(view);
                    final Dialog dialog = builder.create();
                    dialog.show();

                    TextView delete = (TextView) view.findViewById(R.id.deleteSelected);
                    final int copydeleteposition = (Integer) v.getTag();


                    delete.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                            DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                            deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(), messageList.get(copydeleteposition).getId());

                        }

                    });

                    return true;
                }
            });

            // For the user's own images only the sent directory is checked. If no file is found
            // there, nothing is loaded or downloaded and the view keeps its layout default.
            if (messageList.get(position).getMessageFrom().equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {
                viewHolder.relativeRoot.setGravity(Gravity.RIGHT);

                // For "a/b/abc.jpg", lastIndexOf('/') is 3, so the name is "abc.jpg". A URL
                // without a slash gives index -1 + 1 = 0, so the whole string is used.
                String fileName = url.substring(url.lastIndexOf('/') + 1);

                File imgFile = new File(Constants.pathToBUISent + "/" + fileName);
                if (imgFile.exists()) {
                    loadBitmap(imgFile.getAbsolutePath(), imageview);
                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri imgUri = Uri.parse("file://" + Constants.pathToBUISent + "/" + fileName);
                            intent.setDataAndType(imgUri, "image/*");
                            context.startActivity(intent);

                        }

                    });

                }
            } else {
                // For received images the order is: full file in the inbox directory, else a
                // cached thumbnail, else a thumbnail download.
                viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                String fileName = "";
                urltoLoad = messageList.get(position).getMediaData();
                fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);
                // Final copies are made so the anonymous click listener below can capture the URL
                // and file name.
                final String urltoLoad2 = urltoLoad;
                final String fileName2 = fileName;

                final File imgFile = new File(Constants.pathToBUIInbox + "/" + fileName);

                if (imgFile.exists()) {
                    loadBitmap(imgFile.getAbsolutePath(), imageview);
                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri imgUri = Uri.parse("file://" + Constants.pathToBUIInbox + "/" + fileName2);
                            intent.setDataAndType(imgUri, "image/*");
                            context.startActivity(intent);

                        }

                    });
                } else {
                    // The visible download icon signals that only a thumbnail, or nothing, is
                    // available locally.
                    downloadImage.setVisibility(View.VISIBLE);
                    // The thumbnail name is cut at the first dot: "abc.jpg" gives "abc_thumb.jpg",
                    // and "a.b.jpg" gives "a_thumb.jpg". The thumbnail URL is the media URL with
                    // every occurrence of the file name replaced by that thumbnail name.
                    int indexOfdot = fileName.indexOf(".");
                    String thumbFileName = fileName.substring(0, indexOfdot) + "_thumb.jpg";
                    String thumbURl = urltoLoad.replace(fileName, thumbFileName);
                    final File imgThumbFile = new File(Constants.pathToBUIThumbnail + "/" + thumbFileName);
                    if (imgThumbFile.exists()) {
                        loadBitmap(imgThumbFile.getAbsolutePath(), imageview);
                    } else {
                        // DownloadBitmap stores the thumbnail under the thumbnail directory, so
                        // imgThumbFile exists on the next bind and the download is skipped.
                        DownloadBitmap downloadBitmap = new DownloadBitmap(imageview, downloadImage);
                        downloadBitmap.execute(thumbURl, thumbFileName, Constants.pathToBUIThumbnail);
                    }
                    // Existence is checked at tap time. The first tap hides the icon and downloads
                    // the full image into the inbox directory, showing it in this same view. Once
                    // the file exists, a tap opens the viewer.
                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            if (!imgFile.exists()) {
                                downloadImage.setVisibility(View.GONE);
                                DownloadBitmap downloadBitmap = new DownloadBitmap(imageview, downloadImage);
                                downloadBitmap.execute(urltoLoad2, fileName2, Constants.pathToBUIInbox);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(android.content.Intent.ACTION_VIEW);
                                Uri imgUri = Uri.parse("file://" + Constants.pathToBUIInbox + "/" + fileName2);
                                intent.setDataAndType(imgUri, "image/*");
                                context.startActivity(intent);
                            }

                        }

                    });
                }
            }

        } else if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(2))) {
            // Content type "2" is voice: a bare ImageView with the voicebg background and no
            // bitmap, added directly to the container.
            viewHolder.messageContainer.removeAllViews();
            ImageView imageview = new ImageView(context);
            viewHolder.messageContainer.addView(imageview);
            final String urltoLoad = messageList.get(position).getMediaData();
            final String fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);
            imageview.setPadding(10, 10, 10, 10);
            imageview.setBackgroundResource(R.drawable.voicebg);
            imageview.setAdjustViewBounds(true);
            imageview.setTag(position);
            // The long press offers only delete, like the other media rows, and consumes the
            // event.
            imageview.setOnLongClickListener(new OnLongClickListener() {
                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View view = inflater.inflate(R.layout.copydeletedialog, null);
                    TextView copySelected = (TextView) view.findViewById(R.id.copySelected);
                    copySelected.setVisibility(View.GONE);
                    builder.setView(view);
                    final Dialog dialog = builder.create();
                    dialog.show();

                    TextView delete = (TextView) view.findViewById(R.id.deleteSelected);
                    final int copydeleteposition = (Integer) v.getTag();

                    delete.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                            deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(), messageList.get(copydeleteposition).getId());

                        }

                    });

                    return true;
                }
            });
            // For the user's own voice messages the file is checked at tap time. If it is missing,
            // DownLoadAudio fetches it into the sent voice directory, and its onPostExecute
            // replaces this listener with one that plays the file. So the first tap downloads and
            // a later tap plays.
            if (messageList.get(position).getMessageFrom().equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {
                viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                imageview.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View mview) {
                        File voiceFile = new File(Constants.pathToBUIVoiceSent + "/" + fileName);

                        if (voiceFile.exists()) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(voiceFile), "audio/*");
                            context.startActivity(intent);
                        } else {
                            DownLoadAudio downLoadAudio = new DownLoadAudio(imageview);
                            // The Integer 2 travels through the Object params and is parsed back
                            // with toString and Integer.parseInt.
                            downLoadAudio.execute(urltoLoad, fileName, Constants.pathToBUIVoiceSent, 2);

                        }

                    }

                });

            } else {
                // For received voice messages the download starts during binding rather than on
                // tap. The play listener is attached only when the file already exists, or when
                // DownLoadAudio finishes.
                viewHolder.relativeRoot.setGravity(Gravity.LEFT);
                final File voiceFile = new File(Constants.pathToBUIVoiceInbox + "/" + fileName);
                if (!voiceFile.exists()) {
                    DownLoadAudio downLoadAudio = new DownLoadAudio(imageview);
                    downLoadAudio.execute(urltoLoad, fileName, Constants.pathToBUIVoiceInbox, 2);
                } else {
                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.fromFile(voiceFile), "audio/*");
                            context.startActivity(intent);

                        }

                    });
                }
            }

        } else if (messageList.get(position).getContentType().equalsIgnoreCase(String.valueOf(3))) {
            // Content type "3" is video, reusing the image layout: the thumbnail goes in realImage
            // and the play or download icon goes in downloadIcon.
            viewHolder.messageContainer.removeAllViews();
            View imgMsgView = inflater.inflate(R.layout.imagetypemessage, viewHolder.messageContainer, false);
            viewHolder.messageContainer.addView(imgMsgView);
            final ImageView imageview = (ImageView) viewHolder.messageContainer.findViewById(R.id.realImage);
            final ImageView downloadImage = (ImageView) viewHolder.messageContainer.findViewById(R.id.downloadIcon);
            final String urltoLoad = messageList.get(position).getMediaData();


            final String fileName = urltoLoad.substring(urltoLoad.lastIndexOf('/') + 1);
            imageview.setTag(position);
            imageview.setOnLongClickListener(new OnLongClickListener() {

                public boolean onLongClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                    View view = inflater.inflate(R.layout.copydeletedialog, null);
                    TextView copySelected = (TextView) view.findViewById(R.id.copySelected);
                    copySelected.setVisibility(View.GONE);
                    builder.setView(view);
                    final Dialog dialog = builder.create();
                    dialog.show();

                    TextView delete = (TextView) view.findViewById(R.id.deleteSelected);
                    final int copydeleteposition = (Integer) v.getTag();


                    delete.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();
                            DeleteBroadcastMessage deleteBroadcast = new DeleteBroadcastMessage();
                            deleteBroadcast.execute(messageList.get(copydeleteposition).getMessageID(), messageList.get(copydeleteposition).getId());

                        }

                    });

                    return true;
                }
            });


            // For the user's own videos only the sent directory is checked. ThumbnailUtils builds
            // a MINI_KIND thumbnail from the file on the UI thread, and the play icon is overlaid.
            if (messageList.get(position).getMessageFrom().equalsIgnoreCase(Utils.getStringPref(context, "userName"))) {
                viewHolder.relativeRoot.setGravity(Gravity.RIGHT);
                final File videoFile = new File(Constants.pathToBUIVideoSent + "/" + fileName);
                if (videoFile.exists()) {
                    // createVideoThumbnail returns null when the file cannot be read, and
                    // setImageBitmap(null) then leaves the view empty inside its green frame.
                    Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    setParamaToImageView(imageview, bMap);
                    downloadImage.setVisibility(View.VISIBLE);
                    downloadImage.setImageDrawable(context.getResources().getDrawable(R.drawable.playvideoicon));

                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent tostart = new Intent(Intent.ACTION_VIEW);
                            tostart.setDataAndType(Uri.fromFile(videoFile), "video/*");
                            context.startActivity(tostart);

                        }

                    });
                }
            } else {
                viewHolder.relativeRoot.setGravity(Gravity.LEFT);

                // For received videos the inbox directory is checked first. If the video is
                // missing, a thumbnail from the thumbnail directory or from the server is shown
                // instead.
                final File videoFile = new File(Constants.pathToBUIVideoInbox + "/" + fileName);

                if (videoFile.exists()) {
                    Bitmap bMap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                            MediaStore.Video.Thumbnails.MINI_KIND);
                    setParamaToImageView(imageview, bMap);
                    downloadImage.setVisibility(View.VISIBLE);
                    downloadImage.setImageDrawable(context.getResources().getDrawable(R.drawable.playvideoicon));

                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            Intent intent = new Intent();
                            intent.setAction(android.content.Intent.ACTION_VIEW);
                            Uri videoUri = Uri.parse("file://" + Constants.pathToBUIVideoInbox + "/" + fileName);
                            intent.setDataAndType(videoUri, "video/*");
                            context.startActivity(intent);

                        }

                    });
                } else {
                    // The icon keeps the layout's download drawable until
                    // DownLoadOriginalVideoFile replaces it with the play icon.
                    downloadImage.setVisibility(View.VISIBLE);
                    // Video thumbnails drop the extension without a suffix: "clip.mp4" gives
                    // "clip.jpg", while images use "_thumb.jpg". The thumbnail URL swaps that name
                    // into the media URL.
                    int indexOfdot = fileName.indexOf(".");
                    String thumbFileName = fileName.substring(0, indexOfdot) + ".jpg";

                    String thumbURl = urltoLoad.replace(fileName, thumbFileName);
                    final File imgThumbFile = new File(Constants.pathToBUIThumbnail + "/" + thumbFileName);
                    if (imgThumbFile.exists()) {

                        // The cached thumbnail is decoded synchronously here on the UI thread,
                        // unlike images, which go through loadBitmap.
                        Bitmap bMap = getBitmapFromPath(imgThumbFile.getAbsolutePath());
                        setParamaToImageView(imageview, bMap);
                    } else {
                        DownloadBitmap downloadBitmap = new DownloadBitmap(imageview, downloadImage);
                        downloadBitmap.execute(thumbURl, thumbFileName, Constants.pathToBUIThumbnail);
                    }
                    // A tap plays the video if it exists. Otherwise it hides the icon and starts
                    // DownLoadOriginalVideoFile, which blocks with a dialog. The exists check runs
                    // at tap time, so the tap after a finished download plays the file.
                    imageview.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View arg0) {

                            if (videoFile.exists()) {
                                Intent tostart = new Intent(Intent.ACTION_VIEW);
                                tostart.setDataAndType(Uri.fromFile(videoFile), "video/*");
                                context.startActivity(tostart);
                            } else {
                                downloadImage.setVisibility(View.GONE);
                                DownLoadOriginalVideoFile downLoadOriginalVideoFile = new DownLoadOriginalVideoFile(imageview, downloadImage);
                                downLoadOriginalVideoFile.execute(urltoLoad, fileName, Constants.pathToBUIVideoInbox, 3);
                            }

                        }

                    });
                }
            }
        }

        return convertView;
    }

    /**
     * Decodes in two passes. The first pass reads only the image size (inJustDecodeBounds).
     * Utils.calculateInSampleSize then picks a subsampling factor for a 200 by 200 target, and the
     * second pass decodes at that reduced size. BitmapFactory returns null when the file cannot be
     * decoded.
     */
    public Bitmap getBitmapFromPath(String path) {

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Calculate inSampleSize
        options.inSampleSize = Utils.calculateInSampleSize(options, 200, 200);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        Bitmap bMap = BitmapFactory.decodeFile(path, options);
        return bMap;
    }

    /**
     * The green background shows through the 2-pixel padding as a frame around the image.
     * adjustViewBounds keeps the bitmap's aspect ratio, and requestLayout makes the view resize
     * for the new bitmap.
     */
    public void setParamaToImageView(ImageView imageview, Bitmap b) {

        imageview.setBackgroundColor(context.getResources().getColor(R.color.green));
        imageview.setPadding(2, 2, 2, 2);
        imageview.setImageBitmap(b);
        imageview.setAdjustViewBounds(true);
        imageview.requestLayout();

    }


    @Override
    public Object getItem(int i) {
        return messageList.get(i);
    }

    @Override
    public int getCount() {
        return messageList.size();
    }

    /**
     * Every row reports id 0. BaseAdapter's default hasStableIds is false, so list views do not
     * rely on these ids.
     */
    @Override
    public long getItemId(int i) {
        return 0;
    }


    /**
     * Sends a GET that follows redirects and decodes the body as a bitmap only for HTTP 200. Any
     * other status, or any exception, ends with null being returned after the stack trace is
     * printed. The finally block disconnects even after a successful decode, because the return
     * sits inside the try.
     */
    private Bitmap downloadBitmap(String url) {
        System.out.println("url***" + url);
        try {

            URL url2;
            Bitmap bmp = null;
            url2 = new URL(url);
            URLConnection conn = url2.openConnection();
            // Non-HTTP URL schemes are rejected before the cast below.
            if (!(conn instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP connection");

            }

            try {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.connect();
                int response = httpConn.getResponseCode();
                System.out.println("response***" + response);
                if (response == HttpURLConnection.HTTP_OK) {
                    InputStream in = httpConn.getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                    System.out.println("bitmap***" + bmp);
                    return bmp;
                }
            } catch (Exception ex) {
                throw new IOException("Error connecting");
            } finally {
                ((HttpURLConnection) conn).disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Streams the HTTP body into pathtoStore/fileName. Callers test File.exists afterwards to
     * decide whether to play or show the result.
     */
    public void downloadFile(String URL1, String pathtoStore, String fileName, int fileType) {
        try {
            System.out.println("url***" + URL1);
            URL url;
            url = new URL(URL1);
            URLConnection conn = url.openConnection();
            if (!(conn instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP connection");

            }

            InputStream in = null;
            OutputStream out = null;
            try {
                HttpURLConnection httpConn = (HttpURLConnection) conn;
                httpConn.setAllowUserInteraction(false);
                httpConn.setInstanceFollowRedirects(true);
                httpConn.setRequestMethod("GET");
                httpConn.connect();
                int response = httpConn.getResponseCode();
                System.out.println("response***" + response);
                if (response == HttpURLConnection.HTTP_OK) {
                    in = httpConn.getInputStream();

                } else {
                    // A non-200 status returns before any file is created, so the existence checks
                    // elsewhere keep treating the media as missing.
                    return;
                }
            } catch (Exception ex) {
                throw new IOException("Error connecting");
            }


            try {


                // mkdirs also creates any missing parent directories. Its result is not checked,
                // so a failure surfaces as an exception when the FileOutputStream is opened.
                File dirTemp = new File(pathtoStore);
                if (!dirTemp.exists()) {
                    dirTemp.mkdirs();
                }

                // FileOutputStream truncates any existing file with this name.
                out = new FileOutputStream(new File(pathtoStore + "/" + fileName));

                byte[] buffer = new byte[1024];
                int len;
                // read returns -1 at end of stream and may fill less than the 1024-byte buffer, so
                // only len bytes are written each time.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
                System.out.println("Done!");

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The two streams are closed in separate try blocks, so a failure closing the
                // input still lets the output be closed.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Takes params (URL, file name, directory, type). The thumbnail URL is the video URL with
     * ".mp4" replaced by "_thumb.png", so "v.mp4" gives "v_thumb.png". The bitmap fetched from
     * that URL is saved under the directory and file name given.
     */
    private class DownLoadVideoThumb extends AsyncTask {

        int fileType;
        ImageView imgView = null;
        String fileName = "";
        String URL = "";
        Bitmap bMap = null;

        public DownLoadVideoThumb(ImageView view) {
            imgView = view;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            URL = params[0].toString();
            fileName = params[1].toString();
            String pathToStore = params[2].toString();
            fileType = Integer.parseInt(params[3].toString());

            System.out.println("url***" + URL + " fileName " + fileName + " pathToStore " + pathToStore + " fileType " + fileType);
            String url = URL.replace(".mp4", "_thumb.png");
            Bitmap bmp = downloadBitmap(url);
            System.out.println("bitmap***" + bmp);
            Utils.saveBitmap(pathToStore, bmp, fileName, context);

            File videoFile = new File(pathToStore + "/" + fileName);
            // Only for type 3, and only when a file exists at pathToStore/fileName, is a MINI_KIND
            // video thumbnail built from that file for onPostExecute.
            if (fileType == 3 && videoFile.exists()) {
                bMap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // When a thumbnail was built it is shown, and a tap opens the inbox video whose name
            // is fileName with "_thumb.png" turned back into ".mp4".
            if (fileType == 3 && bMap != null) {
                imgView.setImageBitmap(bMap);
                imgView.setOnClickListener(new OnClickListener() {

                    public void onClick(View v) {
                        File videoFile = new File(Constants.pathToBUIVideoInbox + "/" + fileName.replace("_thumb.png", ".mp4"));
                        if (videoFile.exists()) {
                            Uri myUri = Uri.parse(videoFile.getAbsolutePath());
                            Intent tostart = new Intent(Intent.ACTION_VIEW);
                            tostart.setDataAndType(myUri, "video/*");
                            context.startActivity(tostart);
                        }
                    }
                });
            }


            super.onPostExecute(result);
        }
    }

    /**
     * Shows a spinner, downloads a bitmap, saves it through Utils.saveBitmap and then sets it on
     * the target view. It is used both for thumbnails and for full received images.
     */
    class DownloadBitmap extends AsyncTask<String, Void, Bitmap> {

        /**
         * The view is held weakly so a pending download does not keep a scrolled-away row alive.
         * If it has been collected, onPostExecute skips the update.
         */
        private final WeakReference<ImageView> imageViewReference;
        private String URL;
        private String fileName;
        private String pathToStore;
        private ProgressDialog ringProgressDialog = null;
        private final ImageView imageDownload;

        public DownloadBitmap(ImageView imageView, ImageView downloadImg) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
            imageDownload = downloadImg;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable. Cancelling it with back only hides the
            // dialog; the download itself continues.
            ringProgressDialog = ProgressDialog.show(context, "", "please wait...", true);
            ringProgressDialog.setCancelable(true);
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            URL = params[0].toString();
            fileName = params[1].toString();
            pathToStore = params[2].toString();
            System.out.println("URL***" + URL);
            Bitmap bmp = downloadBitmap(URL);
            System.out.println("bitmap***" + bmp);
            // The file is saved as pathToStore/fileName, which is exactly the path getView checks
            // with File.exists on the next bind.
            Utils.saveBitmap(pathToStore, bmp, fileName, context);
            return bmp;
        }


        @Override
        protected void onPostExecute(Bitmap result) {
            // isShowing is checked first because the user may already have cancelled the dialog.
            if (ringProgressDialog.isShowing()) {
                ringProgressDialog.dismiss();
            }
            // A null result, meaning a failed download, leaves the view unchanged.
            if (imageViewReference != null && result != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    setParamaToImageView(imageView, result);
                }
            }
        }
    }

    /**
     * Downloads a full video while a non-cancelable dialog blocks the screen, then shows a
     * thumbnail of the downloaded file with the play icon.
     */
    private class DownLoadOriginalVideoFile extends AsyncTask {

        int fileType;
        ProgressDialog dialog = null;
        ImageView imgView = null;
        ImageView downloadimgView = null;
        Bitmap bMap = null;

        public DownLoadOriginalVideoFile(ImageView view, ImageView downloadimg) {
            imgView = view;
            downloadimgView = downloadimg;
        }

        @Override
        protected void onPreExecute() {

            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setMessage("downloading video requested...");

            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String URL = params[0].toString();
            String fileName = params[1].toString();
            String pathToStore = params[2].toString();
            fileType = Integer.parseInt(params[3].toString());

            System.out.println("url***" + URL + " fileName " + fileName + " pathToStore " + pathToStore + " fileType " + fileType);

            // The thumbnail is built only after downloadFile returns and only if the file now
            // exists. A failed download therefore leaves bMap null and the row unchanged.
            downloadFile(URL, pathToStore, fileName, fileType);

            File videoFile = new File(pathToStore + "/" + fileName);
            if (fileType == 3 && videoFile.exists()) {
                bMap = ThumbnailUtils.createVideoThumbnail(videoFile.getAbsolutePath(),
                        MediaStore.Video.Thumbnails.MINI_KIND);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            // Only the row's visuals are updated. The click listener installed in getView checks
            // videoFile.exists at tap time, so the next tap plays the downloaded video.
            if (fileType == 3 && bMap != null) {
                imgView.setImageBitmap(bMap);
                downloadimgView.setVisibility(View.VISIBLE);
                downloadimgView.setImageDrawable(context.getResources().getDrawable(R.drawable.playvideoicon));

            }


            super.onPostExecute(result);
        }
    }


    /**
     * Downloads an audio file off the UI thread. When it finishes, the target view is given a
     * click listener that plays pathToStore/fileName.
     */
    private class DownLoadAudio extends AsyncTask {

        int fileType;
        ImageView imgView = null;
        String fileName = "";
        String URL = "";
        String pathToStore = "";
        Bitmap bMap = null;

        public DownLoadAudio(ImageView view) {
            imgView = view;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            URL = params[0].toString();
            fileName = params[1].toString();
            pathToStore = params[2].toString();
            fileType = Integer.parseInt(params[3].toString());


            downloadFile(URL, pathToStore, fileName, fileType);


            return null;
        }

        @Override
        protected void onPostExecute(Object result) {

            // This replaces any earlier click listener on the view. The tap builds the file URI
            // from the fields captured in doInBackground.
            imgView.setOnClickListener(new OnClickListener() {

                public void onClick(View mview) {
                    File file = new File(pathToStore + "/" + fileName);

                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file.getAbsoluteFile()), "audio/*");
                    context.startActivity(intent);

                }

            });

            super.onPostExecute(result);
        }
    }

    /**
     * Decodes a local image file in the background through getBitmapFromPath and then applies it
     * with setParamaToImageView. The target view is held weakly, as in DownloadBitmap.
     */
    class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String data = "";

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            data = params[0].toString();
            return getBitmapFromPath(data);
        }

        // Once complete, see if ImageView is still around and set bitmap.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    setParamaToImageView(imageView, bitmap);
                }
            }
        }
    }

    /**
     * Callers pass an absolute file path as resId. Each call starts its own BitmapWorkerTask.
     */
    public void loadBitmap(String resId, ImageView imageView) {
        final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        task.execute(resId);
    }
    
    /**
     * Deletes one broadcast message on the server. On success it removes the message from the
     * in-memory data controller and from the message manager, then reloads the rows from the
     * controller.
     */
    private class DeleteBroadcastMessage extends AsyncTask {
        ProgressDialog dialog = null;

        String response = "";
        String messageId = "";
        String broadcastId = "";

        @Override
        protected void onPreExecute() {
            // The dialog is cancelable, so dismissing it does not stop the server call.
            dialog = new ProgressDialog(context);

            if (dialog != null) {
                dialog.setMessage("Deleting message...");
                dialog.setIndeterminate(false);
                dialog.setCancelable(true);
                dialog.show();
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object[] params) {
            messageId = params[0].toString();
            broadcastId = params[1].toString();
            System.out.println("msgId ***" + messageId);

            // Credentials come from stored preferences and the device's Android id.
            String userName = Utils.getStringPref(context, "userName");
            String authToken = Utils.getStringPref(context, "userAuthToken");
            String deviceID = Utils.getAndroidId(context);

            // The header value joins the three parts with colons, for example
            // "user:token:deviceId".
            String tokenHeader = userName + ":" + authToken + ":" + deviceID;

            
            // The server host comes from Constants.SERVER, and only the message id is sent in the
            // query. The broadcast id is used later, for the local cleanup only.
            String URL = "http://" + Constants.SERVER + "/MessageApi/api/chathistory?messageid=" + messageId;
            
            
            // The raw response is also kept in a field, because onPostExecute reads the field
            // rather than its argument.
            response = ServiceDeligate.deleteBroadcastOrMessage(URL, tokenHeader);
            return response;
        }

        /**
         * Converts the XML response to JSON with org.json's XML.toJSONObject and expects a
         * Response element holding StatusCode and Status. A missing element throws a
         * JSONException, which is caught and printed with no dialog. An empty or null response
         * does nothing.
         */
        protected void onPostExecute(Object result) {
        	
        	 if (dialog != null && dialog.isShowing()) 
        		 dialog.dismiss();       
 	        

            try {
                // create JSONObject from xml response
                if (response != null && !response.equalsIgnoreCase("")) {
                    JSONObject jobject = XML.toJSONObject(response);
                    System.out.println("jobject ********" + jobject);

                    String StatusCode, Status;
                    StatusCode = jobject.getJSONObject("Response").getString("StatusCode");
                    Status = jobject.getJSONObject("Response").getString("Status");
                    // Both values must match, ignoring case: "OK" and "Success".
                    if (StatusCode.equalsIgnoreCase("OK") && Status.equalsIgnoreCase("Success")) {

                        // Both removals must succeed for the rows to reload: deleteMessage must
                        // find the message (not -1), and the message manager must report exactly
                        // 1. Any other outcome shows the failure dialog. The in-memory removal has
                        // already happened by then.
                        int position = deleteMessage(messageId, broadcastId);
                        int isDeleted = Utils.getBroadcastMessageManager(context).deleteBroadcastMessage(messageId);
                        System.out.println("position ********" + position + " isDeleted **" + isDeleted);
                        if (position != -1 && isDeleted == 1) {
                            // The rows are rebuilt from the controller's copy of this broadcast,
                            // which deleteMessage has just updated.
                            ArrayList<BroadcastMessage> listOfBroadcasts = getBrodcastMessageList(broadcastId);
                            messageList.clear();
                            messageList.addAll(listOfBroadcasts);
                            notifyDataSetChanged();
                            System.out.println("position ********" + position);

                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage("Broadcast message is not deleted")
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .setTitle("Delete Broadcast");
                            Dialog dialog = builder.create();
                            dialog.show();
                        }


                    } else {
                        // This dialog is shown when the server reports anything other than OK and
                        // Success.
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage("Broadcast message is not deleted")
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                })
                                .setTitle("Delete Broadcast");
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }

        /**
         * Searches the broadcasts for the given id, then removes the first message whose id
         * matches ignoring case. It stores the shortened list back with
         * addBroadcastMessageToBroadcast and returns the removed index. For example, a match at
         * index 2 returns 2, and no broadcast or no message match returns -1.
         */
        private int deleteMessage(String messageId, String broadCastId) {
            System.out.println("delete broadcast is called *****" + broadCastId);
            List<Broadcast> list = LeoForceApplication.getDataController().getBroadcastDTO().getBroadCastList();
            for (int i = 0; i < list.size(); i++) {
                if (broadCastId.equals(list.get(i).getId())) {
                    ArrayList<BroadcastMessage> msgList = list.get(i).getBroadcastList();
                    for (int i1 = 0; i1 < msgList.size(); i1++) {
                        if (msgList.get(i1).getMessageID().equalsIgnoreCase(messageId)) {
                            System.out.println("position of message founf and text " + msgList.get(i1).getMessageText());
                            msgList.remove(i1);
                            LeoForceApplication.getDataController().getBroadcastDTO().addBroadcastMessageToBroadcast(msgList, broadCastId);
                            return i1;
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * Returns the message list of the broadcast with the given id. If several broadcasts
         * match, the last one wins, and null is returned when none matches.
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

}
