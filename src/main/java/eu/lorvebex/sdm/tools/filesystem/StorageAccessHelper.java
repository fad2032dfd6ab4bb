package eu.lorvebex.sdm.tools.filesystem;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.os.storage.StorageVolume;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import eu.lorvebex.sdm.SdmContext;
import eu.lorvebex.sdm.tools.fileops.FileOpsHelper;

import java.io.File;
import java.util.List;

/**
 * Maps volumes to tree Uris of the external storage documents provider, whose document ids read
 * "primary:Some/Dir" or "&lt;volume uuid&gt;:Some/Dir", and reaches files through the trees the
 * user granted. The constructor throws when the platform's volume list can't be looked up.
 */
public final class StorageAccessHelper {
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	private final Context context;
	private final VolumeListAccess volumeListAccess;

	public StorageAccessHelper(Context context) {
		this.context = context;
		this.volumeListAccess = new VolumeListAccess(context);
	}

	private StorageVolume[] getVolumes() {
		try {
			return (StorageVolume[]) volumeListAccess.volumeListMethod.invoke(volumeListAccess.storageManager);
		} catch (Exception e) {
			e.printStackTrace();
			return new StorageVolume[0];
		}
	}

	// The platform's volume mounted exactly at the mount point, or null
	private StorageVolume getVolume(File mountPoint) {
		for (StorageVolume volume : getVolumes()) {
			if (mountPoint.equals(new File(volume.getPath()))) {
				return volume;
			}
		}
		return null;
	}

	public final String getLabel(File mountPoint) {
		StorageVolume volume = getVolume(mountPoint);
		String description = volume == null ? null : volume.getDescription(context);
		return description != null ? description : mountPoint.getName();
	}

	/**
	 * The directory a tree of the external storage documents provider stands for: a volume's
	 * mount point for its root, a folder below it for a subtree, null for other trees or an
	 * unknown volume. A volume id that no platform volume has as its uuid is looked for among the
	 * mounted file systems by mount point name.
	 */
	public final File resolveMountPoint(Uri treeUri) {
		String documentId = DocumentsContract.getTreeDocumentId(treeUri);
		int split = documentId.indexOf(':');
		if (!AUTHORITY.equals(treeUri.getAuthority()) || split < 0) {
			return null;
		}
		String volumeId = documentId.substring(0, split);
		File mountPoint = null;
		if (volumeId.equals("primary")) {
			mountPoint = Environment.getExternalStorageDirectory();
		} else {
			for (StorageVolume volume : getVolumes()) {
				if (volumeId.equals(volume.getUuid())) {
					mountPoint = new File(volume.getPath());
				}
			}
			if (mountPoint == null) {
				for (FileSystem fileSystem : (List<FileSystem>) SdmContext.getInstance(context).getStorageManager().fileSystems) {
					if (fileSystem.mountPoint.getName().equals(volumeId)) {
						mountPoint = fileSystem.mountPoint;
					}
				}
			}
		}
		String path = documentId.substring(split + 1);
		return mountPoint == null || path.isEmpty() ? mountPoint : new File(mountPoint, path);
	}

	/**
	 * The tree Uri of the whole volume, with resolveMountPoint's ids: "primary" for the primary
	 * external storage, else the platform volume's uuid, else the mount point's name.
	 */
	public final Uri getDocumentUri(File mountPoint) {
		String volumeId;
		StorageVolume volume = getVolume(mountPoint);
		if (mountPoint.equals(Environment.getExternalStorageDirectory())) {
			volumeId = "primary";
		} else if (volume != null && volume.getUuid() != null) {
			volumeId = volume.getUuid();
		} else {
			volumeId = mountPoint.getName();
		}
		return DocumentsContract.buildTreeDocumentUri(AUTHORITY, volumeId + ":");
	}

	// A persisted read and write grant on the volume's tree
	public final boolean hasPermission(File mountPoint) {
		Uri treeUri = getDocumentUri(mountPoint);
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.getUri().equals(treeUri) && permission.isReadPermission() && permission.isWritePermission()) {
				return true;
			}
		}
		return false;
	}

	public final boolean hasUriPermission(File file) {
		FileSystem fileSystem = FileOpsHelper.findMountPoint(SdmContext.getInstance(context), file.getAbsolutePath());
		return fileSystem != null && hasPermission(fileSystem.mountPoint);
	}

	/**
	 * Walks down the volume's tree, one findFile per path segment; null when a segment is missing.
	 */
	public final DocumentFile getDocumentFile(File file) {
		File mountPoint = FileOpsHelper.findMountPoint(SdmContext.getInstance(context), file.getAbsolutePath()).mountPoint;
		DocumentFile documentFile = DocumentFile.fromTreeUri(context, getDocumentUri(mountPoint));
		for (String name : file.getAbsolutePath().substring(mountPoint.getAbsolutePath().length()).split("/")) {
			if (documentFile == null) {
				break;
			}
			if (!name.isEmpty()) {
				documentFile = documentFile.findFile(name);
			}
		}
		return documentFile;
	}
}
