/*
 * Builds request MsgObj instances for listing albums, searching media by type, listing the media
 * in an album, fetching thumbnails and fetching media info, and returns result slots from them.
 * Each builder wraps the caller's StorageObj in a new MsgObj and fills the path FileObj, the files
 * array or the string argument. The all-album request sets nothing beyond the storage. The
 * single-item thumbnail and info requests share createMsgObj, so both identify the media by id
 * alone.
 */
package com.teltario.service.cloudstorage.common;

/**
 * Helper to generate each MsgObj for the function.
 * Each MsgObj has several needed data associated with it.
 */
public class AuCloudMsgObjHelper {

    /*Get all album*/
    public static MsgObj createGetAllAlbumMsgObj(final MsgObj.StorageObj storage){
        MsgObj msgObj = new MsgObj(storage);
        return msgObj;
    }

    public static MsgObj.FileObj[] getGetAllAlbumResponse(final MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    public static MsgObj createSearchAllMediaFileMsgObj(final MsgObj.StorageObj storage,final int mediaType) {
        MsgObj msgObj=new MsgObj(storage);
        // The media type is sent as its decimal string, so 102 becomes "102". It is not mapped to
        // extensions here.
        msgObj.setArgument(String.valueOf(mediaType));
        return msgObj;
    }

    public static MsgObj.FileObj[] getSearchFileResponse(final MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    /*Get file in album*/
    public static MsgObj createGetMediaInAlbumMsgObj(final MsgObj.StorageObj storage,final String albumId){
        MsgObj msgObj=new MsgObj(storage);
        MsgObj.FileObj getAlbum=new MsgObj.FileObj("","",true,0,0,"",true);
        getAlbum.setFileId(albumId);
        msgObj.setFileObjPath(getAlbum);
        return msgObj;
    }

    public static MsgObj createGetMediaInAlbumMsgObj(final MsgObj.StorageObj storage,final String albumId, final String albumName){
        MsgObj msgObj=new MsgObj(storage);
        // Each added overload puts one more field on the same album FileObj: first the name, then
        // the cover id. The parent path always stays empty.
        MsgObj.FileObj getAlbum=new MsgObj.FileObj(albumName,"",true,0,0,"",true);
        getAlbum.setFileId(albumId);
        msgObj.setFileObjPath(getAlbum);
        return msgObj;
    }

    public static MsgObj createGetMediaInAlbumMsgObj(final MsgObj.StorageObj storage,final String albumId,
                                                     final String albumName, final String coverId){
        MsgObj msgObj=new MsgObj(storage);
        MsgObj.FileObj getAlbum=new MsgObj.FileObj(albumName,"",true,0,0,"",true);
        getAlbum.setFileId(albumId);
        getAlbum.setCoverId(coverId);
        msgObj.setFileObjPath(getAlbum);
        return msgObj;
    }

    public static MsgObj createGetMediaInAlbumMsgObj(final MsgObj.StorageObj storage, final MsgObj.FileObj getAlbum){
        MsgObj msgObj=new MsgObj(storage);
        // Uses the caller's FileObj as given; no id or name is set here.
        msgObj.setFileObjPath(getAlbum);
        return msgObj;
    }

    public static MsgObj.FileObj[] getGetMediaInAlbumResponse(final MsgObj msgObj) {
        return msgObj.getFileObjFiles();
    }

    /*Get file thumbnail*/

    public static MsgObj createGetThumbnailMsgObj(final MsgObj.StorageObj storage,final String mediaId){
        // Without a size only the id is set, and the argument slot is left untouched.
        return createMsgObj(storage, mediaId);
    }

    public static MsgObj createGetThumbnailMsgObj(final MsgObj.StorageObj storage,final String mediaId,final String imageSize){
        MsgObj msgObj = createMsgObj(storage, mediaId);
        msgObj.setArgument(imageSize);
        return msgObj;
    }

    public static MsgObj createGetMutipleThumbnailMsgObj(final MsgObj.StorageObj storage,final String[] mediaIds,
                                                         final String imageSize){
        MsgObj msgObj=new MsgObj(storage);
        int length = mediaIds.length;
        MsgObj.FileObj[] getThumbs = new MsgObj.FileObj[length];
        // Builds one entry per id, in order, flagged as not a directory. The single-item thumbnail
        // request goes through createMsgObj instead, which flags its entry as a directory.
        for (int i = 0; i < length; i++){
            getThumbs[i]=new MsgObj.FileObj("","",false,0,0,"",true);
            getThumbs[i].setFileId(mediaIds[i]);
        }
        msgObj.setArgument(imageSize);
        msgObj.setFileObjFiles(getThumbs);
        return msgObj;
    }

    public static MsgObj createGetMutipleThumbnailMsgObj(final MsgObj.StorageObj storage,
                                                         final MsgObj.FileObj[] getThumbs, final String imageSize){
        MsgObj msgObj=new MsgObj(storage);
        msgObj.setArgument(imageSize);
        // Uses the caller's entries unchanged and puts imageSize in the argument slot.
        msgObj.setFileObjFiles(getThumbs);
        return msgObj;
    }

    public static MsgObj.FileObj getGetThumbnailResponse(final MsgObj msgObj){
        return msgObj.getFileObjPath();
    }

    /*Get file info*/

    private static MsgObj createMsgObj(final MsgObj.StorageObj storage,final String mediaId){
        MsgObj msgObj = new MsgObj(storage);
        // Builds a FileObj with an empty name and path and the directory flag set, identified only
        // by mediaId in the path slot.
        MsgObj.FileObj file = new MsgObj.FileObj("", "", true, 0, 0, "", true);
        file.setFileId(mediaId);
        msgObj.setFileObjPath(file);
        return msgObj;
    }

    public static MsgObj createGetFileInfoMsgObj(final MsgObj.StorageObj storage,final String mediaId){
        return createMsgObj(storage, mediaId);
    }

    public static MsgObj.FileObj getGetFileInfoResponse(final MsgObj msgObj){
        return msgObj.getFileObjPath();
    }
}
