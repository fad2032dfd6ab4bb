/*
 * Holds one file's stat-style metadata (mode, type, device, inode, link count, owner and group
 * ids, size, blocks, modification time, path and link target) and passes it between Android
 * components as a Parcelable. fromFields builds an instance from text fields and rethrows any
 * parse failure unchecked. The two patterns match a colon-separated line for a plain entry or for
 * a symbolic link, with groups in the same order as fromFields' parameters. Derived views such as
 * getPermissions and getIdentifier read the stored fields, while canRead, canWrite and isEmpty
 * also query the live file system.
 */
package eu.lorvebex.sdm.tools.fileops;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;
import java.util.regex.Pattern;

public class HybridFile implements Parcelable {
  static final Pattern FILE_PATTERN;
  static final Pattern LINK_PATTERN;
  public static final Parcelable.Creator CREATOR;
  public final File file;
  /**
   * Equals file itself unless the entry is a symbolic link with a known target.
   */
  public final File linkTarget;
  private final Integer mode;
  private final FileType type;
  private final Integer device;
  private final Long inode;
  private final Integer links;
  private final Integer uid;
  public final Long size;
  public final Integer gid;
  public final Long blocks;
  public final java.util.Date modified;

  public static HybridFile fromFields(String modeStr, String typeStr, String deviceStr, String inodeStr, String linksStr,
                                      String uidStr, String sizeStr, String gidStr, String blocksStr, String modifiedStr, String filepathStr) {
    // Without a link target, even a symbolic link gets itself as linkTarget.
    return fromFields(modeStr, typeStr, deviceStr, inodeStr, linksStr, uidStr, sizeStr, gidStr,
            blocksStr, modifiedStr, filepathStr, null);
  }

  public static HybridFile fromFields(String modeStr, String typeStr, String deviceStr, String inodeStr, String linksStr,
                                      String uidStr, String sizeStr, String gidStr, String blocksStr, String modifiedStr, String filepathStr, String linktargetStr) {
    try {
      // Mode is read as a decimal number; getPermissions then treats its last three digits as
      // permission digits.
      Integer mode = Integer.parseInt(modeStr);
      FileType filetype;
      if (typeStr.equals("directory")) {
        filetype = FileType.DIRECTORY;
      } else if (typeStr.equals("regular empty file")) {
        filetype = FileType.EMPTY_FILE;
      } else if (typeStr.equals("symbolic link")) {
        filetype = FileType.SYMBOLIC_LINK;
      } else if (typeStr.equals("regular file")) {
        filetype = FileType.FILE;
      } else {
        // Like a failed number parse, an unknown type string is rethrown unchecked by sneakyThrow
        // below, so callers see the original exception.
        throw new java.lang.Exception("Unknown filetype");
      }
      Integer device = Integer.parseInt(deviceStr);
      Long inode = Long.parseLong(inodeStr);
      Integer links = Integer.parseInt(linksStr);
      Integer uid = Integer.parseInt(uidStr);
      Long size = Long.parseLong(sizeStr);
      Integer gid = Integer.parseInt(gidStr);
      Long blocks = Long.parseLong(blocksStr);
      // Seconds become milliseconds for Date; for example, 90 gives 90000.
      Date modified = new Date(Long.parseLong(modifiedStr) * 1000);
      File file = new File(filepathStr);

      File targetFile;
      if (filetype == FileType.SYMBOLIC_LINK && linktargetStr != null) {
        // A relative target is resolved against the link's parent directory; for example, link
        // /a/b/l with target c gives /a/b/c.
        if (linktargetStr.charAt(0) != '/') targetFile = new File(file.getParent() + "/" + linktargetStr);
        else targetFile = new File(linktargetStr);
      } else {
        targetFile = file;
      }

      return new HybridFile(mode, filetype, device, inode, links, uid, size, gid, blocks, modified, file, targetFile);

    } catch (Throwable t) {
      throw sneakyThrow(t);
    }

  }

  private HybridFile(Integer mode, FileType type, Integer device, Long inode, Integer links, Integer uid, Long size, Integer gid, Long blocks, Date modified, File file, File linkTarget) {
    super();
    this.mode = mode;
    this.type = type;
    this.device = device;
    this.inode = inode;
    this.links = links;
    this.uid = uid;
    this.size = size;
    this.gid = gid;
    this.blocks = blocks;
    this.modified = modified;
    this.file = file;
    this.linkTarget = linkTarget;
  }

  @Override
  public int hashCode() {
    // Combines mode, type, device, inode, links, uid, size, modified and file; gid, blocks and
    // linkTarget don't affect it.
    int result = 1;
    result = ((31 * result + mode.hashCode()) * 31 + type.hashCode()) * 31 + device.hashCode();
    result = ((31 * result + inode.hashCode()));
    result = ((31 * result + links.hashCode())) * 31 + uid.hashCode();
    result = ((31 * result + size.hashCode())) * 31 + modified.hashCode();
    result = (31 * result + file.hashCode());
    return result;
  }

  public final File getFile() {
    // Returns a new absolute File on each call rather than the stored instance.
    return new File(file.getAbsolutePath());
  }

  public final Boolean isDirectory() {
    return (type == FileType.DIRECTORY);
  }

  public final Boolean isRegularFile() {
    return (type == FileType.FILE || type == FileType.EMPTY_FILE);
  }

  public final Boolean isSymbolicLink() {
    return (type == FileType.SYMBOLIC_LINK);
  }

  public final Boolean canWrite() {
    return file.canWrite();
  }

  public final Boolean canRead() {
    return file.canRead();
  }

  /**
   * A directory counts as empty only if it is readable and lists zero entries, so an unreadable or
   * unlistable one gives false. Other types are empty at size 0 or when typed EMPTY_FILE.
   */
  public final Boolean isEmpty() {
    if (this.type == FileType.DIRECTORY) {
      File[] files = file.listFiles();
      return (file.canRead() && files != null && files.length == 0);
    } else if (this.size == 0) {
      return true;
    } else {
      return this.type == FileType.EMPTY_FILE;
    }
  }

  public final String getPermissions() {
    int[] permissionTriplets = new int[3];
    // For example, mode 40755 keeps 755, which is split into digits [7, 5, 5] and shown for a
    // directory as drwxr-xr-x.
    int permissions = this.mode % 1000;
    int i = 0;

    while (i < 3) {
      permissionTriplets[2 - i] = permissions % 10;
      permissions /= 10;
      ++i;
    }

    StringBuilder permString = new StringBuilder();
    if (this.type == FileType.DIRECTORY) {
      permString.append("d");
    } else if (this.type == FileType.SYMBOLIC_LINK) {
      permString.append("l");
    } else if (this.type == FileType.FILE || this.type == FileType.EMPTY_FILE) {
      permString.append("-");
    } else {
      permString.append("?");
    }

    permString.append(toPermissionTriplet(permissionTriplets[0]));
    permString.append(toPermissionTriplet(permissionTriplets[1]));
    permString.append(toPermissionTriplet(permissionTriplets[2]));
    return permString.toString();
  }

  /**
   * Pads the digit's binary form to three places, so 5 gives 101 (r-x) and 0 gives 000 (---). Only
   * the first three characters are read, so it suits digits 0 to 7.
   */
  private static String toPermissionTriplet(int tripletNum) {
    String binNum = Integer.toBinaryString(tripletNum);
    if (binNum.length() == 1) {
      binNum = "00" + binNum;
    } else if (binNum.length() == 2) {
      binNum = "0" + binNum;
    }

    StringBuilder triplet = new StringBuilder();
    triplet.append(binNum.charAt(0) == '1' ? "r" : "-");
    triplet.append(binNum.charAt(1) == '1' ? "w" : "-");
    triplet.append(binNum.charAt(2) == '1' ? "x" : "-");
    return triplet.toString();
  }

  public final String getIdentifier() {
    // Joins device and inode, for example 3:17; on Unix this pair identifies a file whatever path
    // reaches it.
    return device + ":" + inode;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The write order here must match the read order in the Parcel constructor, field for field.
    out.writeInt(this.mode);
    out.writeString(this.type.name());
    out.writeInt(this.device);
    out.writeLong(this.inode);
    out.writeInt(this.links);
    out.writeInt(this.uid);
    out.writeLong(this.size);
    out.writeInt(this.gid);
    out.writeLong(this.blocks);
    out.writeLong(this.modified.getTime());
    out.writeString(this.file.getAbsolutePath());
    out.writeString(this.linkTarget.getAbsolutePath());
  }

  public HybridFile(Parcel in) {
    super();
    this.mode = in.readInt();
    // The type travels as its enum name and is restored with valueOf.
    this.type = FileType.valueOf(in.readString());
    this.device = in.readInt();
    this.inode = in.readLong();
    this.links = in.readInt();
    this.uid = in.readInt();
    this.size = in.readLong();
    this.gid = in.readInt();
    this.blocks = in.readLong();
    this.modified = new Date(in.readLong());
    this.file = new File(in.readString());
    this.linkTarget = new File(in.readString());
  }

  /**
   * Copies references, so the new object shares the File and Date instances with the source.
   */
  public HybridFile(HybridFile hybridFile) {
    super();
    this.mode = hybridFile.mode;
    this.type = hybridFile.type;
    this.device = hybridFile.device;
    this.inode = hybridFile.inode;
    this.links = hybridFile.links;
    this.uid = hybridFile.uid;
    this.size = hybridFile.size;
    this.gid = hybridFile.gid;
    this.blocks = hybridFile.blocks;
    this.modified = hybridFile.modified;
    this.file = hybridFile.file;
    this.linkTarget = hybridFile.linkTarget;
  }

  // Rethrows checked exceptions without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    // Groups are mode, type, eight numeric fields, then a path that may contain any character.
    FILE_PATTERN = Pattern.compile("^([0-9]+)(?:[:])(directory|regular file|regular empty file)(?:[:])"
            + "([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])"
            + "([0-9]+)(?:[:])([0-9]+)(?:[:])([\\W\\w]+)$");
    // Same layout for a symbolic link, with the quoted path and the quoted target split at ' -> '.
    LINK_PATTERN = Pattern.compile("^([0-9]+)(?:[:])(symbolic link)(?:[:])"
            + "([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])([0-9]+)(?:[:])"
            + "([0-9]+)(?:[:])([0-9]+)(?:[:])(?:')([\\W\\w]+)(?:'\\s->\\s')([\\W\\w]+)(?:')$");
    // Creator that Android uses to rebuild instances from a Parcel.
    CREATOR = new HybridFileCreator();
  }

}
