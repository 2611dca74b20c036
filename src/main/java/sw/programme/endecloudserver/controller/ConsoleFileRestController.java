/*
 * REST endpoints under /console list, upload and delete ADC and APK files, handing storage and
 * bookkeeping to EnDeCloudDataManager and turning its integer result codes into HTTP statuses.
 * Uploads are first streamed to a uniquely named file in the tmp folder under the local app data
 * path. APK uploads are then parsed for label, package name, version name and version code before
 * being registered. When the manager rejects an upload, or an APK cannot be parsed, the tmp file
 * is removed. Upload and delete endpoints require the ADMIN or MANAGER role, while listing carries
 * no role check here.
 */
package sw.programme.endecloudserver.controller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import sw.programme.endecloudserver.constant.GeneralDefines;
import sw.programme.endecloudserver.manager.EnDeCloudDataManager;
import sw.programme.endecloudserver.model.ApkJS;
import sw.programme.endecloudserver.model.FileJS;
import sw.programme.endecloudserver.model.LocalAppData;
import sw.programme.endecloudserver.model.ResponseResult;
import sw.programme.endecloudserver.type.ErrorCode;
import sw.programme.endecloudserver.type.FileType;
import sw.programme.endecloudserver.util.RandomUtil;

@RestController
public class ConsoleFileRestController extends BaseRestController {
	private final Logger logger = LoggerFactory.getLogger(ConsoleFileRestController.class);

	@Autowired
	private EnDeCloudDataManager enDeCloudDataManager;
	@Autowired
	private LocalAppData localAppData;

	@GetMapping("/console/{fileTypeName:.+}/files")
	public ResponseEntity<ResponseResult> fileList(@PathVariable String fileTypeName) {
		try {
			// The name is upper-cased first, so "apk" maps to APK. A name with no matching
			// constant makes valueOf throw, which reaches the catch below and yields 500, so only
			// an explicit "unknown" gets the 400 response.
			FileType fileType = FileType.valueOf(fileTypeName.toUpperCase());
			if (fileType == FileType.UNKNOWN) {
				return getErrorResponse(HttpStatus.BAD_REQUEST, "Invalid file type");
			}

			Object data;

			// ADC lists come from the generic file list filtered by the type's id, while APK has
			// its own list. A null result from the manager is treated as a failure rather than an
			// empty list.
			switch (fileType) {
			case ADC:
				List<FileJS> fileJSList = enDeCloudDataManager.executeGetAllFileJSList(fileType.getId());
				if (fileJSList == null) {
					throw new Exception("Unable to get " + fileType.name() + " file list");
				}
				data = fileJSList;
				break;
			case APK:
				List<ApkJS> apkJSList = enDeCloudDataManager.executeGetAllApkJSList();
				if (apkJSList == null) {
					throw new Exception("Unable to get apk file list");
				}
				data = apkJSList;
				break;
			default:
				throw new Exception("File type not supported (" + fileType.name() + ")");
			}
			return getResponse(HttpStatus.OK, data);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@PutMapping(value = "/console/{fileTypeName:.+}/file")
	public ResponseEntity<ResponseResult> uploadFile(@PathVariable String fileTypeName,
			@RequestParam("file") MultipartFile uploadFile, @RequestParam("desc") String description) {
		// Declared outside the try so the outer catch can remove a partly written tmp file; it
		// stays null if the failure happens before the path is built.
		String tmpFilePath = null;

		try {
			FileType fileType = FileType.valueOf(fileTypeName.toUpperCase());
			if (fileType == FileType.UNKNOWN) {
				return getErrorResponse(HttpStatus.BAD_REQUEST, "Invalid file type.");
			}

			String fileName = uploadFile.getOriginalFilename();
			String fileDescription;
			// A missing description is stored as an empty string, and any other value is trimmed.
			if (description == null) {
				fileDescription = "";
			} else {
				fileDescription = description.trim();
			}

			if (localAppData.getPath() == null) {
				throw new Exception("Unable to get local app data path");
			}
			Path endecloudLocalAppDataPath = localAppData.getPath();

			// The tmp name combines the current millis with 12 random characters; for example,
			// time 1234 gives "1234-" followed by the random part, which keeps concurrent uploads
			// from colliding.
			String tmpFileName = System.currentTimeMillis() + "-" + RandomUtil.getRandomString(12);
			tmpFilePath = endecloudLocalAppDataPath.toString() + "/" + "tmp" + "/" + tmpFileName;

			// Copies the upload in chunks of FILE_STREAM_BUFFER_SIZE until read returns -1,
			// flushing after each chunk. try-with-resources closes both streams before the file is
			// parsed or handed on.
			try (BufferedInputStream in = new BufferedInputStream(uploadFile.getInputStream());
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tmpFilePath));) {
				byte[] buff = new byte[GeneralDefines.FILE_STREAM_BUFFER_SIZE];
				int size;

				while ((size = in.read(buff, 0, GeneralDefines.FILE_STREAM_BUFFER_SIZE)) != -1) {
					out.write(buff, 0, size);
					out.flush();
				}
			}

			int result;

			switch (fileType) {
			case ADC:
				// Only the generated tmp file name, not the full path, is passed to the manager
				// along with the original name.
				result = enDeCloudDataManager.uploadFile(fileType, fileName, tmpFileName, fileDescription);
				break;
			case APK:
				File tmpFile = new File(tmpFilePath);
				String appName;
				String packageName;
				String version;
				int versionCode;

				// Any exception while reading metadata counts as an invalid APK, including a null
				// version code failing to unbox. The tmp file is deleted directly and 400 is
				// returned instead of reaching the generic 500 handler.
				try (ApkFile apkFile = new ApkFile(tmpFile);) {
					ApkMeta apkMeta = apkFile.getApkMeta();
					appName = apkMeta.getLabel();
					packageName = apkMeta.getPackageName();
					version = apkMeta.getVersionName();
					Long versionCodeLong = apkMeta.getVersionCode();
					versionCode = versionCodeLong.intValue();
				} catch (Exception e) {
					logger.error("Invalid APK file (file name: " + fileName + ", error: " + e.getMessage() + ")");
					if (tmpFile.exists()) {
						if (!tmpFile.delete()) {
							logger.error("Unable to remove tmp file (" + tmpFileName + ")");
						}
					}
					return getErrorResponse(HttpStatus.BAD_REQUEST,
							"The uploaded APK file is invalid. Please upload valid APK file.");
				}

				// Null metadata fields become empty strings and are trimmed, so the agent check
				// and the manager never receive null.
				if (appName == null) {
					appName = "";
				}

				appName = appName.trim();

				if (packageName == null) {
					packageName = "";
				}

				packageName = packageName.trim();

				if (version == null) {
					version = "";
				}

				version = version.trim();

				// The package name is compared case-insensitively against the agent's own package,
				// which is refused with 400 after cleaning up.
				if (packageName.toLowerCase().equals("sw.programme.endecloud")) {
					logger.info("Uploading EnDeCloud agent is not allowed. Skipped. (app: " + appName + ", version: "
							+ version + ")");
					deleteTmpFile(tmpFilePath);
					return getErrorResponse(HttpStatus.BAD_REQUEST,
							"Uploading the APK file of EnDeCloud Agent is currently not allowed.");
				}

				// The manager receives all the normalised APK metadata. A duplicate version is
				// answered right here, and other codes fall through to the shared checks after the
				// switch.
				result = enDeCloudDataManager.executeUploadApkFile(fileName, tmpFileName, fileDescription, appName,
						packageName, version, versionCode);
				// 1025: the APK already exists
				if (result == ErrorCode.APK_VERSION_EXISTED) {
					logger.info("The uploaded APK has already existed. Skipped. (app: " + appName + ", version: "
							+ version + ")");
					deleteTmpFile(tmpFilePath);
					return getErrorResponse(HttpStatus.BAD_REQUEST,
							"The uploaded APK has already existed (app: " + appName + ", version: " + version + ")");
				}
				break;
			default:
				throw new Exception("File type not supported (file type: " + fileType.name() + ", file name: "
						+ fileName + ")");
			}

			// 1001: wrong parameters, 1015: license expired
			if (result == ErrorCode.INVALID_REQUEST_PARAMETER) {
				// Rejected parameters and the 1015 code both remove the tmp file and return client
				// errors. Any other non-zero code is thrown so that the catch logs it, cleans up
				// and answers 500.
				deleteTmpFile(tmpFilePath);
				return getResponse(HttpStatus.BAD_REQUEST);
			} else if (result == 1015) {
				deleteTmpFile(tmpFilePath);
				return getErrorResponse(HttpStatus.FORBIDDEN, "EnDeCloud license has been expired. Please update license.");
			} else if (result != 0) {
				throw new Exception("Unable to upload file (error: " + result + ")");
			}

			// On success the tmp file is left in place, since its name has been registered with
			// the manager.
			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Runs for every unexpected failure; deleteTmpFile ignores a null path, so early
			// failures are harmless here.
			deleteTmpFile(tmpFilePath);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@DeleteMapping("/console/file/{id}")
	public ResponseEntity<ResponseResult> deleteFile(@PathVariable String id) {
		try {
			// Non-numeric ids and zero are rejected with 400. Negative numbers parse and are
			// passed on to the manager unchanged.
			if (id == null || id.isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			int fileId;
			try {
				fileId = Integer.parseInt(id);
			} catch (Exception e) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			if (fileId == 0) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Zero means deleted. The two known codes map to 400 and 403, and any other non-zero
			// code becomes 500 through the catch.
			int result = enDeCloudDataManager.executeDeleteFile(fileId);
			// 1007: no such file, 1010: file linked to profiles
			if (result == ErrorCode.FILE_NOT_FOUND) {
				return getErrorResponse(HttpStatus.BAD_REQUEST, "File doesn't exist");
			} else if (result == ErrorCode.FILE_LINKED_TO_PROFILE) {
				return getErrorResponse(HttpStatus.FORBIDDEN, "The file cannot be deleted because it is linked to profiles.");
			} else if (result != 0) {
				throw new Exception("Unable to delete file (id: " + fileId + ")");
			}

			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@PreAuthorize("hasAnyRole('ROLE_ADMIN','ROLE_MANAGER')")
	@DeleteMapping("/console/apk/{id}")
	public ResponseEntity<ResponseResult> deleteApkFile(@PathVariable String id) {
		try {
			if (id == null || id.isEmpty()) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			int packageId;
			try {
				packageId = Integer.parseInt(id);
			} catch (Exception e) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Same validation as deleteFile: empty, non-numeric or zero ids get 400.
			if (packageId == 0) {
				return getResponse(HttpStatus.BAD_REQUEST);
			}

			// Besides its own codes, the APK delete can also report FILE_LINKED_TO_PROFILE, which
			// gets its own 403 message.
			int result = enDeCloudDataManager.executeDeleteApkFile(packageId);
			// 1026: no such app, 1027: app linked to profiles, 1010: APK file linked to profiles
			if (result == ErrorCode.PACKAGE_NOT_FOUND) {
				return getErrorResponse(HttpStatus.BAD_REQUEST, "App doesn't exist");
			} else if (result == ErrorCode.APP_LINKED_TO_PROFILE) {
				return getErrorResponse(HttpStatus.FORBIDDEN, "The app cannot be deleted because it is linked to profiles.");
			} else if (result == ErrorCode.FILE_LINKED_TO_PROFILE) {
				return getErrorResponse(HttpStatus.FORBIDDEN, "The app cannot be deleted because the APK file of the app is linked to profiles.");
			} else if (result != 0) {
				throw new Exception("Unable to delete file (id: " + packageId + ")");
			}

			return getResponse(HttpStatus.OK);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return getResponse(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Best-effort cleanup: a null or empty path is ignored, a failed delete is only logged, and
	 * every exception is swallowed so callers can use it inside their own error handling.
	 */
	private void deleteTmpFile(String tmpFilePath) {
		try {
			if (tmpFilePath == null || tmpFilePath.isEmpty()) {
				return;
			}

			File file = new File(tmpFilePath);
			if (file.exists()) {
				if (!file.delete()) {
					logger.error("Unable to delete tmp file (file name: " + file.getName() + ")");
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
}
