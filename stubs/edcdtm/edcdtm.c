/*
 * STAND-IN for the maker's native library edcdtm (libedcdtm-x64), which is not available here.
 *
 * EnDeCloudDataManager loads "edcdtm-x64" and declares its data store as instance native
 * methods. This library implements each of them as a plain forwarder: the JNI function calls the
 * public static method of the same name and the same JNI descriptor in the Java class
 * stubs.edcdtm.EdcdtmStandIn, passing the arguments through and returning its result. All the
 * behaviour lives in that Java class; nothing else happens in C.
 *
 * The stand-in class is found through the class loader of the manager's class (so it works
 * under Spring Boot's launcher loader too) and cached as a global ref; method ids are cached per
 * function. Two threads racing on the first call at worst create a second, unused global ref and
 * look up the same method id twice, which is harmless. If a lookup fails or the Java method
 * throws, the function just returns 0/NULL and the pending exception propagates to the caller.
 *
 * Build: gcc -shared -fPIC -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o libedcdtm-x64.so edcdtm.c
 */
#include <jni.h>

#define STAND_IN_CLASS "stubs.edcdtm.EdcdtmStandIn"

static jclass standInClass; /* global ref, set on the first call */

/* Returns stubs.edcdtm.EdcdtmStandIn, loaded by the loader of thiz's class; NULL if it threw. */
static jclass standIn(JNIEnv *env, jobject thiz)
{
    if (standInClass == NULL) {
        jclass classClass = (*env)->FindClass(env, "java/lang/Class");
        jclass loaderClass = (*env)->FindClass(env, "java/lang/ClassLoader");
        jmethodID getClassLoader = (*env)->GetMethodID(env, classClass, "getClassLoader",
                                                       "()Ljava/lang/ClassLoader;");
        jmethodID loadClass = (*env)->GetMethodID(env, loaderClass, "loadClass",
                                                  "(Ljava/lang/String;)Ljava/lang/Class;");
        jobject loader = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, thiz),
                                                  getClassLoader);
        jobject found;

        if ((*env)->ExceptionCheck(env))
            return NULL;
        if (loader == NULL) /* bootstrap loader: not expected, but don't call through NULL */
            found = (*env)->FindClass(env, "stubs/edcdtm/EdcdtmStandIn");
        else
            found = (*env)->CallObjectMethod(env, loader, loadClass,
                                             (*env)->NewStringUTF(env, STAND_IN_CLASS));
        if (found == NULL || (*env)->ExceptionCheck(env))
            return NULL;
        standInClass = (*env)->NewGlobalRef(env, found);
    }
    return standInClass;
}

/*
 * Defines the JNI function for EnDeCloudDataManager.<name>: looks up the static method <name>
 * with descriptor <sig> in the stand-in class and calls it with the given arguments.
 * jtype/Kind pick the return type and the matching CallStatic<Kind>Method.
 */
#define FORWARD(jtype, Kind, name, sig, params, ...)                                          \
    JNIEXPORT jtype JNICALL                                                                   \
    Java_sw_programme_endecloudserver_manager_EnDeCloudDataManager_##name params              \
    {                                                                                         \
        static jmethodID method;                                                              \
        jclass cls = standIn(env, thiz);                                                      \
        if (cls == NULL)                                                                      \
            return (jtype) 0;                                                                 \
        if (method == NULL && (method = (*env)->GetStaticMethodID(env, cls, #name, sig)) == NULL) \
            return (jtype) 0; /* NoSuchMethodError is pending */                              \
        return (*env)->CallStatic##Kind##Method(env, cls, method, ##__VA_ARGS__);             \
    }

/* One macro per return kind: OBJ(name, descriptor, (C params), args...) */
#define OBJ(...)  FORWARD(jobject, Object, __VA_ARGS__)
#define INT(...)  FORWARD(jint, Int, __VA_ARGS__)
#define BOOL(...) FORWARD(jboolean, Boolean, __VA_ARGS__)

/* The two leading parameters of every JNI instance method. */
#define SELF JNIEnv *env, jobject thiz

/* Descriptor pieces. */
#define STR  "Ljava/lang/String;"
#define MAP  "Ljava/util/Map;"
#define LIST "Ljava/util/List;"
#define MODEL(cls) "Lsw/programme/endecloudserver/model/" #cls ";"

/* In the order of the declarations in EnDeCloudDataManager.java. */

/* basic */
OBJ(getDeviceChecksum, "(" STR STR "J)" STR,
    (SELF, jstring deviceSn, jstring deviceModel, jlong timestamp),
    deviceSn, deviceModel, timestamp)
OBJ(getEnrollBarcodeChecksum, "(" STR STR STR ")" STR,
    (SELF, jstring serverAddress, jstring serverPort, jstring profileCode),
    serverAddress, serverPort, profileCode)
OBJ(getDeviceTokenRequestingChecksum, "(" STR STR "I)" STR,
    (SELF, jstring serialNumber, jstring model, jint profileId), serialNumber, model, profileId)
OBJ(getDeviceToken, "(" STR STR STR "I)" STR,
    (SELF, jstring issuer, jstring serialNumber, jstring model, jint profileId),
    issuer, serialNumber, model, profileId)
BOOL(isDeviceTokenValid, "(" STR ")Z",
    (SELF, jstring token), token)
OBJ(encodePassword, "(" STR ")" STR,
    (SELF, jstring password), password)
BOOL(validatePassword, "(" STR STR ")Z",
    (SELF, jstring password, jstring encodedPassword), password, encodedPassword)
OBJ(getLocalCommandData, "()" MODEL(LocalCommandData),
    (SELF))
INT(setLocalCommandResponse, "(" STR STR STR ")I",
    (SELF, jstring batchId, jstring command, jstring responseStatus),
    batchId, command, responseStatus)
OBJ(checkMainServiceProcess, "()" MODEL(ProcessCheckingResult),
    (SELF))
OBJ(getEnrollmentBarcodeQueryDataValue, "(" STR "IIZ" STR STR STR ")" STR,
    (SELF, jstring serverAddress, jint serverPort, jint profileId,
        jboolean wifiProvisioningEnabled, jstring wifiSSID, jstring wifiSecurityType,
        jstring wifiPassword),
    serverAddress, serverPort, profileId, wifiProvisioningEnabled, wifiSSID, wifiSecurityType,
    wifiPassword)
OBJ(getEnrollmentBarcodeQueryData, "(" STR ")" MODEL(EnrollmentBarcodeQueryData),
    (SELF, jstring enrollBarcodeKey), enrollBarcodeKey)
OBJ(getWifiProvisioningData, "(" STR STR STR ")" STR,
    (SELF, jstring ssid, jstring securityType, jstring password), ssid, securityType, password)

/* get all */
OBJ(getAllDevices, "()" LIST,
    (SELF))
OBJ(getAllDeviceJSList, "()" LIST,
    (SELF))
OBJ(getAllProfileJSList, "()" LIST,
    (SELF))
OBJ(getAllFileJSList, "(I)" LIST,
    (SELF, jint fileTypeId), fileTypeId)
OBJ(getDeviceDeployRecords, "(I)" LIST,
    (SELF, jint profileId), profileId)
OBJ(getAllGroups, "()" LIST,
    (SELF))
OBJ(getGroupJSList, "()" LIST,
    (SELF))
OBJ(getGroupDeviceIdList, "(I)" LIST,
    (SELF, jint groupId), groupId)
OBJ(getNonGroupedDeviceIdList, "()" LIST,
    (SELF))
OBJ(getAllGroupDevicesList, "()" LIST,
    (SELF))
OBJ(getAllApkJSList, "()" LIST,
    (SELF))
OBJ(getUserJSList, "()" LIST,
    (SELF))
OBJ(getAppList, "(I)" LIST,
    (SELF, jint type), type)
OBJ(getAppListDetail, "(II)" MODEL(AppListDetail),
    (SELF, jint appListId, jint type), appListId, type)
OBJ(getProfileListLatestReversionLinkedToAppList, "(I)" LIST,
    (SELF, jint appListId), appListId)

/* get */
OBJ(getDeviceById, "(I)" MODEL(Device),
    (SELF, jint deviceId), deviceId)
OBJ(getDeviceJSById, "(I)" MODEL(DeviceJS),
    (SELF, jint deviceId), deviceId)
OBJ(getDevice, "(" STR STR ")" MODEL(Device),
    (SELF, jstring model, jstring serialNumber), model, serialNumber)
OBJ(getProfileById, "(I)" MODEL(Profile),
    (SELF, jint profileId), profileId)
OBJ(getProfileDetail, "(I)" MODEL(ProfileDetail),
    (SELF, jint profileId), profileId)
OBJ(getLatestProfileRevision, "(I)" MODEL(ProfileRevision),
    (SELF, jint profileId), profileId)
OBJ(getFile, "(I)" MODEL(File),
    (SELF, jint fileId), fileId)
OBJ(getFileRevision, "(I)" MODEL(FileRevision),
    (SELF, jint fileRevisionId), fileRevisionId)
OBJ(getDeployRecord, "(" STR STR ")" MODEL(DeployRecord),
    (SELF, jstring model, jstring serialNumber), model, serialNumber)
OBJ(getUser, "(" STR ")" MODEL(User),
    (SELF, jstring username), username)
OBJ(getLicenseInfo, "()" MODEL(LicenseInfo),
    (SELF))

/* commands */
BOOL(initialize, "(" STR ")Z",
    (SELF, jstring dataDirPath), dataDirPath)
INT(updateLicense, "(" STR ")I",
    (SELF, jstring licenseData), licenseData)
OBJ(enrollDevice, "(" STR STR STR STR STR STR STR STR ")" MODEL(DeviceEnrollmentResult),
    (SELF, jstring code, jstring serialNumber, jstring model, jstring osName, jstring osVersion,
        jstring osCustomBuild, jstring agentVersion, jstring checksum),
    code, serialNumber, model, osName, osVersion, osCustomBuild, agentVersion, checksum)
OBJ(enrollDeviceV2, "(" MAP ")" MODEL(DeviceEnrollmentResult),
    (SELF, jobject data), data)
OBJ(updateDevice, "(" STR STR STR STR STR STR "III" STR ")" MODEL(DeviceUpdateResult),
    (SELF, jstring serialNumber, jstring model, jstring osName, jstring osVersion,
        jstring osCustomBuild, jstring agentVersion, jint batteryCapacity, jint wifiSignal,
        jint profileId, jstring checksum),
    serialNumber, model, osName, osVersion, osCustomBuild, agentVersion, batteryCapacity,
    wifiSignal, profileId, checksum)
OBJ(updateDeviceV2, "(" MAP ")" MODEL(DeviceUpdateResult),
    (SELF, jobject data), data)
INT(updateDeviceStatus, "(II)I",
    (SELF, jint deviceId, jint statusId), deviceId, statusId)
OBJ(unenrollDevice, "(I)" MODEL(DeviceUnenrollmentResult),
    (SELF, jint deviceId), deviceId)
OBJ(deleteDevice, "(I)" MODEL(DeviceDeletionResult),
    (SELF, jint deviceId), deviceId)
OBJ(updateDeviceSettings, "(" MAP ")" MODEL(DeviceSettingsUpdateResult),
    (SELF, jobject data), data)
OBJ(updateProfileV2, "(" MAP ")" MODEL(ProfileUpdateResult),
    (SELF, jobject data), data)
INT(deleteProfile, "(I)I",
    (SELF, jint profileId), profileId)
INT(uploadFile, "(I" STR STR STR ")I",
    (SELF, jint fileTypeId, jstring fileName, jstring tmpFileName, jstring description),
    fileTypeId, fileName, tmpFileName, description)
INT(uploadApkFile, "(" STR STR STR STR STR STR "I)I",
    (SELF, jstring fileName, jstring tmpFileName, jstring description, jstring appName,
        jstring packageName, jstring version, jint versionCode),
    fileName, tmpFileName, description, appName, packageName, version, versionCode)
INT(deleteFile, "(I)I",
    (SELF, jint fileId), fileId)
INT(deleteApkFile, "(I)I",
    (SELF, jint packageId), packageId)
OBJ(updateDeployment, "(" STR STR "IIII" STR ")" MODEL(DeploymentUpdateResult),
    (SELF, jstring serialNumber, jstring model, jint profileId, jint profileRevisionId,
        jint deployStatus, jint progress, jstring updateId),
    serialNumber, model, profileId, profileRevisionId, deployStatus, progress, updateId)
OBJ(getRemoteControlFeatureCheck, "(" STR STR ")" MODEL(FeatureCheckGettingResult),
    (SELF, jstring serialNumber, jstring model), serialNumber, model)
OBJ(getDeviceCheck, "(" STR STR ")" MODEL(DeviceCheckGettingResult),
    (SELF, jstring serialNumber, jstring model), serialNumber, model)
INT(changeUserCredential, "(" STR STR STR STR ")I",
    (SELF, jstring username, jstring oldPwd, jstring newPwd, jstring newPwdConfirm),
    username, oldPwd, newPwd, newPwdConfirm)
INT(resetAdminPasswordToDefault, "()I",
    (SELF))
OBJ(validateDevice, "(" STR STR ")" MODEL(DeviceValidationResult),
    (SELF, jstring serialNumber, jstring model), serialNumber, model)
OBJ(getNonProxyAgilityDeviceList, "()" LIST,
    (SELF))
OBJ(saveGroup, "(I" STR "[I)" MODEL(GroupSavingResult),
    (SELF, jint groupId, jstring groupName, jintArray deviceIds), groupId, groupName, deviceIds)
INT(deleteGroup, "(I)I",
    (SELF, jint groupId), groupId)
INT(assignProfile, "(I[I)I",
    (SELF, jint profileId, jintArray groupIds), profileId, groupIds)
INT(saveUser, "(I" STR STR STR "I)I",
    (SELF, jint userId, jstring username, jstring pwd, jstring pwdConfirm, jint roleId),
    userId, username, pwd, pwdConfirm, roleId)
INT(deleteUser, "(I)I",
    (SELF, jint userId), userId)
OBJ(saveAppList, "(" MAP ")" MODEL(AppListSavingResult),
    (SELF, jobject data), data)
INT(deleteAppList, "(II)I",
    (SELF, jint id, jint type), id, type)

/* Agility */
OBJ(getRequestingAgilityAccountVerificationData, "(" STR STR ")" STR,
    (SELF, jstring username, jstring password), username, password)
INT(saveAgilityAccount, "(" STR STR ")I",
    (SELF, jstring username, jstring password), username, password)
OBJ(getAgilityAccount, "()" MODEL(AgilityAccount),
    (SELF))
INT(setAgilityAccountInvalid, "()I",
    (SELF))
OBJ(addAgilityData, "(" STR STR STR "I" STR STR STR "I" STR STR ")" MODEL(AgilityDataAddingResult),
    (SELF, jstring serialNumber, jstring model, jstring dataRequestId, jint dataRequestMethod,
        jstring dataRequestDataType, jstring dataRequestData, jstring dataRequestTime,
        jint environment, jstring time, jstring checksum),
    serialNumber, model, dataRequestId, dataRequestMethod, dataRequestDataType, dataRequestData,
    dataRequestTime, environment, time, checksum)
OBJ(getAgilityDataIdList, "(I)" LIST,
    (SELF, jint maxNumber), maxNumber)
OBJ(getRequestingAgilityData, "(" STR ")" STR,
    (SELF, jstring idList), idList)
INT(completeRequestingAgilityData, "(" STR "Z)I",
    (SELF, jstring idList, jboolean deviceLinked), idList, deviceLinked)
OBJ(getRequestingAgilityDeviceLinkingData, "(" STR ")" STR,
    (SELF, jstring agilityDeviceList), agilityDeviceList)
INT(saveLinkedAgilityDevices, "(" STR ")I",
    (SELF, jstring responseData), responseData)
OBJ(getRequestingAgilityDeviceUnlinkingData, "(" STR STR ")" STR,
    (SELF, jstring serialNumber, jstring model), serialNumber, model)
INT(clearAgilityData, "(" STR STR ")I",
    (SELF, jstring serialNumber, jstring model), serialNumber, model)
OBJ(getLinkedAgilityDeviceList, "()" LIST,
    (SELF))
