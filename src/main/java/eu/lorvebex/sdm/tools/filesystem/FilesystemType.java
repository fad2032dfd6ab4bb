package eu.lorvebex.sdm.tools.filesystem;

/**
 * The file system types the mount listing names; anything else is UNKNOWN.
 */
public enum FilesystemType {
	EXT4, EXT3, EXT2, FAT32, FAT16, TMPFS, FUSE, ROOTFS, PROC, SYSFS, CGROUP, YAFFS2, VFAT, HWVEFS, RFS, DEBUGFS, J4FS, DEVPTS, SDCARDFS, UNKNOWN
}
