/*
 * Lets the user pick an MP3, check its size, preview and name it, and upload it to cloud storage
 * as one of their tones, and shows the tones they already uploaded. The upload button opens the
 * system picker only for a balance of at least 1000. The result is size-checked and copied to a
 * temp file off the main thread, then shown in a confirmation dialog with album art and playback.
 * Saving checks that the name is free for the account, uploads the file, inserts the tone record
 * through the activity-scoped StoreViewModel, and refreshes store data, whose uploaded-tones
 * LiveData feeds the list. The single MediaPlayer field is replaced on each preview and released
 * in onDestroy.
 */
package bralelix.renvivex.tonestore;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.renvivex.bralelix.R;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import quanoren.co.googlecloudstoragelib.CloudStorage;

import ru.dimorinny.floatingtextbutton.FloatingTextButton;

import bralelix.renvivex.Helpers.Database;
import bralelix.renvivex.Helpers.MyTools;
import bralelix.renvivex.MainService;
import bralelix.renvivex.MyApplication;
import bralelix.renvivex.PersistentStorage;
import bralelix.renvivex.backend2.userToneEndpointApi.model.UserTone;
import bralelix.renvivex.billing.BillingActivity;
import bralelix.renvivex.networkRequests.ToneManager;

import timber.log.Timber;

public class UploadToneFragment extends Fragment {

    /**
     * Delay in milliseconds passed to Handler.postDelayed before the progress dialog closes.
     */
    public static final int DIALOG_DELAY_AFTER_UPLOAD = 500;
    public static final String BUCKET_FOR_USERTONES = "gs://sample-bucket.example";
    private static final int ONE_KB = 1024;
    /**
     * Compared with OpenableColumns.SIZE, which is in bytes, so the limit is 5,000,000 bytes.
     */
    private static final int MAX_FILE_SIZE = 5000000;
    /**
     * Must match the check in onActivityResult, which ignores results for any other request code.
     */
    private static final int REQ_CODE_PICK_SOUNDFILE = 76;
    public static final String CLOUD_STORAGE_USER_TONES_DIRECTORY = "user_tones";
    /**
     * The prefix can be overridden with the renvivex.storage.url system property. The first %s is
     * the account name and the second the file name, so account "a@b" and file "Bell.mp3" give
     * prefix + "/user_tones/a@b/Bell.mp3".
     */
    public static final String CLOUD_STORAGE_USER_TONE_URL = System.getProperty("renvivex.storage.url", "https://storage.googleapis.com/sample-bucket.example") + "/user_tones/%s/%s";
    public static final String CLOUD_STORAGE_USER_VOICE_URL = "https://storage.googleapis.com/sample-bucket.example/user_voice/%s/%s";
    public static final String CLOUD_STORAGE_USER_VOICE_DIRECTORY = "user_voice";
    public static final String CLOUD_VOICE_FILE_NAME = "Voice";
    public static final String CLOUD_VOICE_MEDIA_TYPE = ".mp3";
    private StoreViewModel viewModel;
    private MediaPlayer mediaPlayer;
    private CloudStorage cloudStorage;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Timber.d("onCreate: ");
        // Created up front so onDestroy and the first preview tap's isPlaying check always have an
        // instance to work on.
        mediaPlayer = new MediaPlayer();
        cloudStorage = new CloudStorage(BUCKET_FOR_USERTONES, CLOUD_STORAGE_USER_TONES_DIRECTORY);
        // Scoped to the activity, so this fragment gets the same StoreViewModel as anything else
        // that requests it from that activity, including data already loaded there.
        viewModel = ViewModelProviders.of(getActivity()).get(StoreViewModel.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        mediaPlayer.release();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tone_upload_layout, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns a non-OK result and is ignored here.
        if (requestCode == REQ_CODE_PICK_SOUNDFILE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.getData() != null) {
                Uri soundUri = data.getData();
                Timber.d("onActivityResult: %s", soundUri.toString());
                if (soundUri.getPath() != null) {
                    // The size is checked before copying, so an oversize file is never written to
                    // the temp path.
                    if (isSizeTooLarge(soundUri)) {
                        MyTools.showSnack(getView(), getContext().getString(R.string.file_too_large_text));
                        return;
                    }

                    MaterialDialog progressDialog = getUploadProgressDialog();
                    progressDialog.show();
                    // The copy runs on the computation scheduler. The progress dialog is shown
                    // first and dismissed on the main thread just before the confirmation dialog
                    // opens.
                    Single.fromCallable(() -> saveContentToFile(soundUri))
                            .subscribeOn(Schedulers.computation())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(file -> {
                                progressDialog.dismiss();
                                showConfirmationDialog(file);
                            });
                }
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SpinKitView loadingAnimation = view.findViewById(R.id.loading_animation);
        // The spinner stays visible until the first uploaded-tones value reaches
        // populateUserTones.
        loadingAnimation.setVisibility(View.VISIBLE);
        FloatingActionButton uploadButton = view.findViewById(R.id.upload_button);
        uploadButton.setOnClickListener(view1 -> startFileSelection());
        RecyclerView uploadedTonesListView = view.findViewById(R.id.uploaded_tones_listview);

        // Observing with the view lifecycle owner removes the observer when the view is destroyed.
        // LiveData replays its latest value on re-observe, so a recreated view shows the list at
        // once if a refresh already finished.
        viewModel.getUploadedTones()
                .observe(getViewLifecycleOwner(), tones -> populateUserTones(loadingAnimation, uploadedTonesListView, tones));

        uploadedTonesListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        uploadedTonesListView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
    }

    private void populateUserTones(SpinKitView loadingAnimation, RecyclerView uploadedTonesListView, List<UserTone> userTones) {
        Timber.d("onViewCreated: Received %d user tones!", userTones.size());
        // Each emission replaces the adapter wholesale instead of updating items in place.
        uploadedTonesListView.setAdapter(new UploadTonesRecyclerViewAdapter(userTones));
        loadingAnimation.setVisibility(View.GONE);
    }

    /**
     * Reads the size from the first row the provider returns.
     */
    private boolean isSizeTooLarge(Uri soundUri) {
        Cursor returnCursor = getContext().getContentResolver().query(soundUri, null, null, null, null);
        returnCursor.moveToFirst();
        // The byte count is cast to int and compared with MAX_FILE_SIZE, so for example 6,000,000
        // bytes is too large and 4,800,000 is not.
        int fileSize = (int) returnCursor.getLong(returnCursor.getColumnIndex(OpenableColumns.SIZE));
        returnCursor.close();
        return fileSize > MAX_FILE_SIZE;
    }

    /**
     * Copies the picked content into MainService's temp audio path, setting that path up on first
     * use. Because the path is the same every time, each pick overwrites the previous copy. Read
     * or write errors are only logged, and the file is still returned with whatever was written.
     */
    private File saveContentToFile(Uri soundfileUri) {
        if (MainService.getTempAudioFilePath() == null) MainService.setupFilesForAudioRecording(getContext());
        File soundFile = new File(MainService.getTempAudioFilePath());
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(soundfileUri);
             BufferedInputStream bis = new BufferedInputStream(inputStream);
             OutputStream fileOutputStream = new FileOutputStream(new File(MainService.getTempAudioFilePath()))) {
            byte[] buffer = new byte[ONE_KB];
            int bytesRead;
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((bytesRead = bis.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, bytesRead);
            }

        } catch (FileNotFoundException e) {
            Timber.e(e, "saveContentToFile: ");
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Timber.e(e, "saveContentToFile: ");
        }
        return soundFile;
    }

    private void startFileSelection() {
        if (PersistentStorage.retrieveRemainingBalance(getContext()) >= 1000) {// Unlimited only
            Intent pickIntent = new Intent();
            pickIntent.setAction(Intent.ACTION_GET_CONTENT);
            // Limits the chooser to audio/mpeg, the only type the rest of the flow (.mp3 names and
            // URLs) assumes.
            pickIntent.setType("audio/mpeg");
            Intent picker = Intent.createChooser(pickIntent, getString(R.string.select_audio_file_title));
            startActivityForResult(picker, REQ_CODE_PICK_SOUNDFILE);
        } else {
            // Below the balance threshold, a snackbar with a buy action opens BillingActivity.
            View.OnClickListener listener = v -> BillingActivity.launchActivity(UploadToneFragment.this.getContext(), 0);
            MyTools.showSnackWithAction(getView(), getContext().getString(R.string.upload_for_unlimited_only), listener, getContext().getString(R.string.tone_store_buy));
        }
    }

    /**
     * Builds the confirmation dialog. Album art is loaded asynchronously only if the layout has
     * the image view, and the play and save listeners both capture the same temp file.
     */
    private void showConfirmationDialog(File audioFileToUpload) {
        Dialog dialog = new AppCompatDialog(getContext(), R.style.MyAlertDialogStyle);
        dialog.setContentView(R.layout.upload_tone_dialog);
        dialog.setTitle(R.string.upload_dialog_title);
        dialog.getWindow().setBackgroundDrawable(getContext().getDrawable(R.drawable.dialog_bg));

        FloatingTextButton saveButton = dialog.findViewById(R.id.save_button);
        saveButton.setHorizontalPadding(60);
        saveButton.setTitleSize(16);
        EditText fileNameEditText = dialog.findViewById(R.id.tone_name);
        ImageView iconImageView = dialog.findViewById(R.id.tone_image);
        ImageView playButton = dialog.findViewById(R.id.play_button);
        if (iconImageView != null) {
            setImageFromMp3(audioFileToUpload, iconImageView);
        }
        playButton.setOnClickListener(createPlayButtonListener(audioFileToUpload, playButton));
        saveButton.setOnClickListener(createSaveButtonListener(audioFileToUpload, dialog, saveButton, fileNameEditText));
        dialog.show();
    }

    /**
     * Indeterminate and non-cancelable, so only code can close it. Each call builds a new
     * instance, so callers must keep their reference to dismiss it.
     */
    private MaterialDialog getUploadProgressDialog() {
        return new MaterialDialog.Builder(getContext())
                .content(R.string.uploading_tone)
                .typeface(ResourcesCompat.getFont(getContext(), R.font.josefinsans_regular), ResourcesCompat.getFont(getContext(), R.font.josefinsans_regular))
                .contentColor(getResources().getColor(R.color.accent))
                .progress(true, 0)
                .cancelable(false)
                .progressIndeterminateStyle(false)
                .build();
    }

    /**
     * Hiding the save button blocks repeat taps while the check runs; every path that does not
     * upload shows it again. The name is built with ".mp3", and the tone name drops only a
     * trailing ".mp3". For example, entered "Bell" gives fileName "Bell.mp3", storage path
     * "user_tones/<account>/Bell.mp3" and tone name "Bell".
     */
    private View.OnClickListener createSaveButtonListener(File audioFileToUpload, Dialog dialog, FloatingTextButton saveButton, EditText fileNameEditText) {
        return v -> {
            saveButton.setVisibility(View.INVISIBLE);
            MyTools.showSnack(v, getContext().getString(R.string.uploading_tone));
            MaterialDialog progressDialog = getUploadProgressDialog();
            String fileName = getToneName(audioFileToUpload, fileNameEditText);
            // The account name is read on io, and the flatMap's inner Single subscribes on that
            // same thread, so the name-in-use query also runs off the main thread.
            Single.fromCallable(() -> Database.getInstance(getContext()).getSetting().getAccountName())
                    .subscribeOn(Schedulers.io())
                    .flatMap(findOutIfNameAlreadyUsed(fileName))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(pair -> {
                        // pair.first is true when the name is already taken for this account;
                        // pair.second carries the account name used to build the storage path.
                        if (pair.first) {
                            String message = getContext().getString(R.string.name_already_used);
                            MyTools.showSnack(v, message);
                            saveButton.setVisibility(View.VISIBLE);
                        } else {
                            progressDialog.show();
                            dialog.dismiss();
                            uploadFileToCloud(audioFileToUpload, progressDialog, fileName.replaceFirst("\\.mp3$", ""), createStoragePath(fileName, pair.second));
                        }
                    }, e -> {
                        Timber.e(e, "accept: ");
                        String message = getContext().getString(R.string.md_error_label);
                        MyTools.showSnack(v, message);
                        saveButton.setVisibility(View.VISIBLE);
                    });
        };
    }

    /**
     * toneName is the last segment of storagePath without ".mp3". After a
     * successful upload the tone record is inserted off the main thread. Success and failure both
     * close the progress dialog after DIALOG_DELAY_AFTER_UPLOAD.
     */
    private void uploadFileToCloud(File audioFileToUpload, Dialog dialog, String toneName, String storagePath) throws FileNotFoundException {
        // The callback treats only a task that is both complete and successful as an upload;
        // anything else shows an error and closes the dialog.
        cloudStorage.uploadFileToCloud(audioFileToUpload, storagePath, task -> {
            if (task.isComplete() && task.isSuccessful()) {
                Timber.d("uploadFileToCloud: Inserting tone");
                // The record insert runs on io. Once it succeeds, the main thread refreshes store
                // data so the uploaded list picks up the new tone, then starts a tone sync whose
                // result is not observed.
                viewModel.insertUserTone(createUserTone(toneName), getContext()).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userTone -> {
                            Timber.d("Tone inserted! ");
                            viewModel.updateStoreData(getContext());
                            ToneManager.syncTones(getActivity().getApplicationContext()).subscribe();
                            dismissDialogAfterDelay(dialog, DIALOG_DELAY_AFTER_UPLOAD);
                        }, e -> {
                            MyTools.showSnack(dialog.getCurrentFocus(), getContext().getString(R.string.md_error_label));
                            dismissDialogAfterDelay(dialog, DIALOG_DELAY_AFTER_UPLOAD);
                            Timber.e(e, "accept: ");
                        });

            } else {
                MyTools.showSnack(dialog.getCurrentFocus(), getContext().getString(R.string.md_error_label));
                dismissDialogAfterDelay(dialog, DIALOG_DELAY_AFTER_UPLOAD);
            }
        });
    }

    /**
     * The anonymous class reads the fragment's mediaPlayer field on every tap, so it always acts
     * on the newest player.
     */
    private View.OnClickListener createPlayButtonListener(File audioFileToUpload, ImageView play) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTonePreviewButton(v);
            }

            private void toggleTonePreviewButton(View v) {
                // When nothing is playing, the old player is stopped, released and replaced by a
                // fresh one, which avoids preparing a stopped player again before it can restart.
                if (!mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    setIconToPause(v, play);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    // Returning false makes MediaPlayer also call the completion listener after an
                    // error, which sets the play icon again.
                    mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                        Timber.d("onCompletion: Error!");
                        setIconToPlay(v, play);
                        return false;
                    });
                    // Playback starts only after prepareAsync finishes preparing the data source.
                    mediaPlayer.setOnPreparedListener(mp -> mp.start());

                    mediaPlayer.setOnCompletionListener(mp -> {
                        Timber.d("onCompletion: Done!");
                        setIconToPlay(v, play);
                        mp.stop();
                    });
                    try {
                        mediaPlayer.setDataSource(audioFileToUpload.getAbsolutePath());
                        mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                } else {
                    // The player is only stopped here, not released; the next tap that starts
                    // playback releases and replaces it.
                    mediaPlayer.stop();
                    setIconToPlay(v, play);
                }
            }

            private void setIconToPlay(View v, ImageView play) {
                play.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.ic_play_circle_filled_white_24dp));
            }

            private void setIconToPause(View v, ImageView play) {
                play.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.pause));
            }
        };
    }

    /**
     * The URL uses the same account name and file name as the storage path. For example, tone name
     * "Bell" gives URL file "Bell.mp3" at user_tones/<account>/Bell.mp3.
     */
    private UserTone createUserTone(String fileNameString) {
        UserTone userTone = new UserTone();
        userTone.setEmailAccount(Database.getInstance(getContext()).getSetting().getAccountName());
        userTone.setToneName(fileNameString);
        userTone.setUrl(String.format(CLOUD_STORAGE_USER_TONE_URL, Database.getInstance(getContext()).getSetting().getAccountName(), fileNameString + ".mp3"));
        return userTone;
    }

    private void dismissDialogAfterDelay(Dialog dialog, int delay) {
        // Posting to the main looper makes the dismiss run on the UI thread whichever thread calls
        // this.
        new Handler(Looper.getMainLooper()).postDelayed(() -> dialog.dismiss(), delay);
    }

    /**
     * Pairs the in-use flag with the account name so the subscriber can build the storage path
     * without reading the setting again.
     */
    private Function<String, SingleSource<Pair<Boolean, String>>> findOutIfNameAlreadyUsed(String fileName) {
        return accountName -> Single.create((SingleEmitter<Pair<Boolean, String>> emitter)
                -> emitter.onSuccess(Pair.create(cloudStorage.isFileNameAlreadyUsed(accountName, fileName), accountName)));
    }

    private String getToneName(File file, EditText editText) {
        String toneName;
        // Text the user typed wins and gets ".mp3" appended, for example "Bell" becomes
        // "Bell.mp3"; an empty field falls back to the file's title metadata.
        if (!editText.getText().toString().isEmpty()) {
            toneName = editText.getText().toString() + ".mp3";
        } else {
            toneName = getToneNameFromFile(file);
        }
        return toneName;
    }

    private String getToneNameFromFile(File file) {
        String toneName;
        try (FileInputStream mp3Stream = new FileInputStream(file)) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(mp3Stream.getFD());
            String title = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            mediaMetadataRetriever.release();
            toneName = String.format("%s.mp3", title);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // An unreadable or undecodable file yields an empty name.
            toneName = "";
        }
        return toneName;
    }

    private String createStoragePath(String fileNameString, String accountName) {
        // Path relative to the bucket. Its first segment matches
        // CLOUD_STORAGE_USER_TONES_DIRECTORY, and the result is "user_tones/<account>/<fileName>".
        return String.format("user_tones/%s/%s", accountName, fileNameString);
    }

    private void setImageFromMp3(File mp3File, ImageView albumArtImageView) {
        Single.create((SingleEmitter<byte[]> emitter) -> {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try (FileInputStream mp3Stream = new FileInputStream(mp3File)) {
                mediaMetadataRetriever.setDataSource(mp3Stream.getFD());
            }
            byte[] art;
            // A one-byte array stands in when the file has no embedded picture, because a Single's
            // onSuccess does not accept null. Glide then cannot decode it and shows the
            // blank_album_art error drawable.
            if ((art = mediaMetadataRetriever.getEmbeddedPicture()) == null) {
                art = new byte[1];
            }
            mediaMetadataRetriever.release();
            emitter.onSuccess(art);
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bytes -> {
                    RequestOptions requestOptions = new RequestOptions()
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .placeholder(R.drawable.blank_album_art)
                            .error(R.drawable.blank_album_art);


                    // Loading with the application context keeps the request from being tied to
                    // this fragment's lifecycle.
                    Glide.with(MyApplication.getContext())
                            .load(bytes)
                            .apply(requestOptions)
                            .into(albumArtImageView);
                }, e -> {
                    Timber.e(e, "setImageFromMp3: ");
                });
    }
}
