/*
 * Lists the public storage volumes that are not writable and have no document tree URI yet, and
 * lets the user grant access to each through the system folder picker. onCreate builds the views
 * and the storage helper, then asks for the service binder; onBinderReady fills the list from the
 * service's storage manager. A click opens the picker with the list position folded into the
 * request code, and onActivityResult maps the result back to that entry and stores the persisted
 * tree URI on its filesystem. Leaving for good wakes the service's lock and may save the
 * don't-show-again choice.
 */
package eu.lorvebex.sdm;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import eu.lorvebex.sdm.tools.SdmEnvironment;
import eu.lorvebex.sdm.tools.filesystem.FileSystem;
import eu.lorvebex.sdm.tools.filesystem.StorageAccessHelper;
import eu.lorvebex.sdm.tools.filesystem.StorageType;

import info.i07bd.i12e4d.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LollipopAskForStorageAccessActivity extends SDMServiceActivity implements AdapterView.OnItemClickListener, ItemClickHandler {
    private ListView listView;
    private StorageEntryAdapter adapter;
    private Button doneButton;
    private CheckBox dontShowAgainBox;
    /**
     * Stays null if its constructor throws; item clicks are then ignored.
     */
    private StorageAccessHelper storageHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.ensureLoaded();
        SdmEnvironment.init(this);
        setContentView(R.layout.activity_storageaccess_layout);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.listView = (ListView) findViewById(R.id.lv_protectedstorage);
        this.listView.setOnItemClickListener(this);
        this.dontShowAgainBox = (CheckBox) findViewById(R.id.cb_dontshowagain);
        this.doneButton = (Button) findViewById(R.id.bt_done);
        this.doneButton.setOnClickListener(new DoneClickListener(this));
        try {
            this.storageHelper = new StorageAccessHelper(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        requestBinder(this);
    }

    @Override
    public final void onBinderReady(SDMBinder binder) {
        // The list is built only once the binder is available, since the filesystems come from the
        // service.
        List items = new ArrayList();
        for (FileSystem fileSystem : (ArrayList<FileSystem>) binder.service.getSDMContext().getStorageManager().fileSystems) {
            // Only volumes that still need a grant qualify: public, not writable, and with no tree
            // URI yet.
            if (fileSystem.securityType == StorageType.PUBLIC && !fileSystem.isWritable() && fileSystem.documentsProviderUri == null) {
                StorageEntry entry = new StorageEntry();
                entry.label = this.storageHelper.getLabel(fileSystem.mountPoint);
                entry.fileSystem = fileSystem;
                items.add(entry);
            }
        }
        this.adapter = new StorageEntryAdapter(this, items);
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Entries that already hold a tree URI are not asked for again.
        if (this.storageHelper != null && this.adapter.getEntry(position).fileSystem.documentsProviderUri == null) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // The request code carries the list position, offset by 100
            startActivityForResult(intent, position + 100);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker changes nothing.
        if (resultCode == RESULT_OK) {
            StorageEntry entry;
            Uri treeUri = resultData.getData();
            // Subtracting 100 undoes the offset added in onItemClick, so request code 102 maps
            // back to entry 2.
            StorageEntry pickedEntry = this.adapter.getEntry(requestCode - 100);
            // The grant is kept only if the picked tree resolves to this entry's mount point; a
            // tree from another volume has any persisted permission released instead.
            if (pickedEntry.fileSystem.mountPoint.equals(this.storageHelper.resolveMountPoint(treeUri))) {
                getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } else {
                try {
                    getContentResolver().releasePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (SecurityException e) {
                    // The tree was never persisted, so there is nothing to release.
                }
            }
            // Only a tree that now appears among the persisted permissions is stored; the
            // filesystem object is the one held in the service's storage manager, so the service
            // sees the new URI too.
            Iterator<UriPermission> permissions = getContentResolver().getPersistedUriPermissions().iterator();
            boolean granted = false;
            while (permissions.hasNext()) {
                if (permissions.next().getUri().equals(treeUri)) {
                    granted = true;
                    break;
                }
            }
            if (granted) {
                pickedEntry.fileSystem.documentsProviderUri = treeUri;
            }
            this.adapter.notifyDataSetChanged();

            // Once every listed entry has a URI, the box is unchecked and hidden, so finishing
            // does not save the preference; an empty list counts as all done.
            boolean alldone = true;
            for (int i = 0; i < this.adapter.getCount(); i++) {
                entry = this.adapter.getEntry(i);
                if (entry.fileSystem.documentsProviderUri == null) {
                    alldone = false;
                    break;
                }
            }
            if (alldone) {
                this.dontShowAgainBox.setChecked(false);
                this.dontShowAgainBox.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroy() {
        // A rotation or other configuration change recreates the activity, so setup is only
        // finished when it is really leaving.
        if (!isChangingConfigurations()) {
            finishSetup();
        }
        super.onDestroy();
    }

    final void finishSetup() {
        // The binder can still be null if the activity ends before the service is bound.
        if (binder != null) {
            SDMService service = binder.service;
            // Wake up whoever waits on the service's lock
            synchronized (service.baseLock) {
                // notify wakes a single thread waiting on this lock, if there is one.
                service.baseLock.notify();
            }
        }
        // The preference is written only when the user left the box checked.
        if (this.dontShowAgainBox.isChecked()) {
            getSharedPreferences("global_preferences", MODE_PRIVATE).edit().putBoolean("storage.mapper.dontshowagain", true).apply();
        }
        finish();
    }
}
