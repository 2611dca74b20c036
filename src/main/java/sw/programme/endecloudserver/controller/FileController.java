/*
 * Serves stored upload files as attachments and reports the file service's water level. Both
 * download endpoints build a directory under the local app data path as
 * upload/<typeId>/<fileId>/<revisionId>. They look first for the SHA-256 hex of the requested
 * name, then for the plain name. The v2 endpoint trusts ids taken from the URL; the v1 endpoint
 * checks them against the file revision and file records from EnDeCloudDataManager. Before
 * touching disk, both refuse to serve with 503 while FileService's water level is above
 * MAX_ALLOWED_WATER_LEVEL.
 */
package sw.programme.endecloudserver.controller;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.File;
import sw.programme.endecloudserver.model.FileRevision;
import sw.programme.endecloudserver.model.FileServiceStatus;
import sw.programme.endecloudserver.model.LocalAppData;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.service.FileService;
import sw.programme.endecloudserver.type.FileType;

@Controller
public class FileController extends BaseRestController {

  private final Logger logger = LoggerFactory.getLogger(FileController.class);

  @Autowired
  private EnDeCloudDataManager enDeCloudDataManager;
  @Autowired
  private LocalAppData localAppData;
  @Autowired
  private FileService fileService;

  /**
   * Returns the same water level that the download endpoints compare against
   * MAX_ALLOWED_WATER_LEVEL, wrapped in FileServiceStatus.
   */
  @GetMapping(value = "/file/service/status")
  @ResponseBody
  public ResponseEntity<ResponseResult> serviceStatus() {

    try {
      int waterLevel = this.fileService.getWaterLevel();
      FileServiceStatus status = new FileServiceStatus(waterLevel);
      return this.getResponse(HttpStatus.OK, status);
    }
    catch (Exception e) {
      this.logger.error(e.getMessage(), e);
      return this.getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
    }
  }

  /**
   * The path variables must be digits by the route pattern, and the stored name comes from the
   * required query parameter "n". No database lookup is made, so the ids only select a directory.
   */
  @GetMapping(value = "/v2/file/{fileTypeIdStr:[0-9]+}/{fileIdStr:[0-9]+}/{fileRevisionIdStr:[0-9]+}")
  @ResponseBody
  public ResponseEntity<Resource> downloadFileV2(
    @PathVariable String fileTypeIdStr,
    @PathVariable String fileIdStr,
    @PathVariable String fileRevisionIdStr,
    @RequestParam(name = "n") String fileName
  ) {

    try {

      // The route pattern already rules out empty path segments, but "n=" binds as an empty string
      // and is caught here with 400.
      if (
        (fileTypeIdStr == null || fileTypeIdStr.isEmpty()) ||
          (fileIdStr == null || fileIdStr.isEmpty()) ||
          (fileRevisionIdStr == null || fileRevisionIdStr.isEmpty()) ||
          (fileName == null || fileName.isEmpty())
      ) {
        return ResponseEntity.badRequest().body(null);
      }

      // The extension is the text after the last dot: "a.tar.gz" gives "gz". "report" and
      // "report." both split to one element, because split drops trailing empty strings, so both
      // get 400.
      String[] fileNameInfo = fileName.split("\\.");

      if (fileNameInfo.length <= 1) {
        return ResponseEntity.badRequest().body(null);
      }

      // The digits-only pattern does not bound length, so an id like 99999999999 throws
      // NumberFormatException here and ends as 500.
      int fileTypeId = Integer.parseInt(fileTypeIdStr);
      int fileId = Integer.parseInt(fileIdStr);
      int fileRevisionId = Integer.parseInt(fileRevisionIdStr);
      FileType fileType = FileType.valueOf(fileTypeId);

      // A zero id, including "000", is rejected, as is any type id that FileType.valueOf maps to
      // UNKNOWN.
      if (fileType == FileType.UNKNOWN || fileId == 0 || fileRevisionId == 0) {
        return ResponseEntity.badRequest().body(null);
      }

      // Strictly greater than: a level equal to the maximum is still served.
      if (this.fileService.getWaterLevel() > FileService.MAX_ALLOWED_WATER_LEVEL) {
        return  ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(null);
      }

      if (this.localAppData.getPath() == null) {
        throw new Exception("Unable to get local app data path");
      }

      // Example: app data /data with ids 2, 15 and 40 gives /data/upload/2/15/40.
      Path targetPath = Paths.get(
        this.localAppData.getPath().toString() + "/" +
          "upload" + "/" +
          fileTypeId + "/" +
          fileId + "/" +
          fileRevisionId
      );
      // Files are stored under the SHA-256 of their name; fall back to the plain name
      Path filePath = targetPath.resolve(DigestUtils.sha256Hex(fileName));
      Resource resource = new UrlResource(filePath.toUri());

      if (!resource.exists()) {
        // The hashed name is plain hex and stays inside targetPath; the plain name comes from the
        // client, so it is checked below.
        filePath = targetPath.resolve(fileName);

        // Both paths are normalized before comparing, so n=../../x.bin resolves outside the
        // revision directory and gets 400.
        if (!filePath.normalize().startsWith(targetPath.normalize())) {
          return ResponseEntity.badRequest().body(null);
        }

        resource = new UrlResource(filePath.toUri());

        if (!resource.exists()) {
          return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
      }

      // Only the extension of the requested name is reused; the client receives a generated name
      // built from the file type and the current time.
      String attachmentFileName = this.getAttachmentFileName(fileType, fileNameInfo[fileNameInfo.length - 1]);
      HttpHeaders headers = new HttpHeaders();
      headers.add(HttpHeaders.CONTENT_TYPE, "application/octet-stream;charset=utf-8");
      headers.add(HttpHeaders.CONTENT_DISPOSITION,
                  "attachment; filename=\"" + attachmentFileName + "\""
      );

      return ResponseEntity
        .ok()
        .headers(headers)
        .body(resource);
    }
    catch (Exception e) {
      this.logger.error(e.getMessage(), e);
      return ResponseEntity.internalServerError().body(null);
    }
  }

  /**
   * Ids and the name come from the path; the {fileName:.+} pattern keeps dots so the extension is
   * not cut off. Unlike v2, the type comes from the stored file record rather than the URL.
   */
  @GetMapping(value = "/file/{fileIdStr:[0-9]+}/{fileRevisionIdStr:[0-9]+}/{fileName:.+}")
  @ResponseBody
  public ResponseEntity<Resource> downloadFile(
    @PathVariable String fileIdStr,
    @PathVariable String fileRevisionIdStr,
    @PathVariable String fileName
  ) {

    try {

      if (
        (fileIdStr == null || fileIdStr.isEmpty()) ||
          (fileRevisionIdStr == null || fileRevisionIdStr.isEmpty()) ||
          (fileName == null || fileName.isEmpty())
      ) {
        return ResponseEntity.badRequest().body(null);
      }

      int fileId = Integer.parseInt(fileIdStr);
      int fileRevisionId = Integer.parseInt(fileRevisionIdStr);

      if (fileId == 0 || fileRevisionId == 0) {
        return ResponseEntity.badRequest().body(null);
      }

      if (this.fileService.getWaterLevel() > FileService.MAX_ALLOWED_WATER_LEVEL) {
        return  ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(null);
      }

      // An unknown revision answers 400, not 404; 404 is kept for records whose bytes are missing
      // on disk.
      FileRevision fileRevision = this.enDeCloudDataManager.executeGetFileRevision(fileRevisionId);

      if (fileRevision == null) {
        return ResponseEntity.badRequest().body(null);
      }

      // The revision must belong to the file id in the URL; for example, revision 40 of file 15
      // requested as /file/16/40/... is refused.
      if (fileRevision.getFileId() != fileId) {
        return ResponseEntity.badRequest().body(null);
      }

      File file = this.enDeCloudDataManager.executeGetFile(fileRevision.getFileId());

      if (file == null) {
        return ResponseEntity.badRequest().body(null);
      }

      // The match is exact and case-sensitive against the stored name.
      if (!file.getName().equals(fileName)) {
        return ResponseEntity.badRequest().body(null);
      }

      if (this.localAppData.getPath() == null) {
        throw new Exception("Unable to get local app data path");
      }

      Path endecloudLocalAppDataPath = this.localAppData.getPath();
      // Same layout as v2, but every segment comes from the fetched records.
      Path targetPath = Paths.get(
        endecloudLocalAppDataPath.toString() + "/" +
          "upload" + "/" +
          file.getType().getId() + "/" +
          file.getId() + "/" +
          fileRevision.getId()
      );
      // Files are stored under the SHA-256 of their name; fall back to the plain name
      Path filePath = targetPath.resolve(DigestUtils.sha256Hex(fileName));
      Resource resource = new UrlResource(filePath.toUri());

      if (!resource.exists()) {
        filePath = targetPath.resolve(fileName);
        resource = new UrlResource(filePath.toUri());

        if (!resource.exists()) {
          return ResponseEntity.status(HttpStatus.NOT_FOUND).body(null);
        }
      }

      // The extension check runs only after the file is found on disk, so a stored name without a
      // dot still gets 400 here.
      String[] fileNameInfo = fileName.split("\\.");

      if (fileNameInfo.length <= 1) {
        return ResponseEntity.badRequest().body(null);
      }

      String attachmentFileName = this.getAttachmentFileName(file.getType(), fileNameInfo[fileNameInfo.length - 1]);
      HttpHeaders headers = new HttpHeaders();
      headers.add(HttpHeaders.CONTENT_TYPE, "application/octet-stream;charset=utf-8");
      headers.add(HttpHeaders.CONTENT_DISPOSITION,
                  "attachment; filename=\"" + attachmentFileName + "\""
      );

      return ResponseEntity
        .ok()
        .headers(headers)
        .body(resource);
    }
    catch (Exception e) {
      this.logger.error(e.getMessage(), e);
      return ResponseEntity.internalServerError().body(null);
    }
  }

  /**
   * Catches exceptions from this controller's handlers that escape their own try blocks and
   * answers 500 with an empty body, logging and also printing the stack trace to standard error.
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<?> handleException(
    Exception e
  ) {
    this.logger.error(e.getMessage(), e);
    e.printStackTrace();
    return ResponseEntity.internalServerError().build();
  }

  /**
   * Produces "<FileType name>-file-<epoch millis>.<extension>", so two downloads of the same file
   * get different names.
   */
  private String getAttachmentFileName(
    FileType fileType,
    String fileExtension
  ) {
    return fileType.name() + "-file-" + System.currentTimeMillis() + "." + fileExtension;
  }
}
