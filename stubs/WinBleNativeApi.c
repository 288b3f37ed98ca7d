/*
 * Stand-in for libWinBleNativeApi, the Windows library driving the BLE radio, over the stand-in
 * radio that README.md describes: a folder with a Unix-domain socket for each running service.
 */
#include <jni.h>
#include <poll.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <stdlib.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <sys/un.h>

#define MAX_DEVICES 64
#define PATH_SIZE sizeof serviceAddress.sun_path

static JavaVM *vm;
static char serviceUuid[128], characteristicUuid[128], referenceData[256], dataToSend[256], serviceName[128];
static jobject referenceDataReceptionCallback, dataSendCallback, showDiscoveredDevicesCallback;
static pthread_t scanner, service;
static volatile int scanning, serving;
static int serviceSocket;
static struct sockaddr_un serviceAddress = {AF_UNIX};
/* The MACs and names that the scanner last reported, read by connectServiceNative. */
static char found[MAX_DEVICES][2][128];
static int foundCount;
static pthread_mutex_t foundLock = PTHREAD_MUTEX_INITIALIZER;

/* Writes the path of name in the radio's folder, making the folder when needed. */
static void air(char *path, const char *name)
{
	const char *folder = getenv("WINBLE_AIR") ? getenv("WINBLE_AIR") : P_tmpdir "/winble-air";
	mkdir(folder, 0777);
	snprintf(path, PATH_SIZE, "%s/%s", folder, name);
}

static int dial(const char *mac)
{
	struct sockaddr_un address = {AF_UNIX};
	int fd = socket(AF_UNIX, SOCK_STREAM, 0);
	air(address.sun_path, mac);
	if (connect(fd, (struct sockaddr *) &address, sizeof address) == 0)
		return fd;
	close(fd);
	return -1;
}

/* Reads one line without its '\n'; gives 0 when the connection ends before a whole line. */
static int readLine(int fd, char *line, size_t size)
{
	for (size_t length = 0; length < size - 1 && read(fd, line + length, 1) == 1; length++)
		if (line[length] == '\n')
		{
			line[length] = 0;
			return 1;
		}
	return 0;
}

/* Ends text at the first of the characters in at and gives what follows, "" when none is there. */
static char *cut(char *text, const char *at)
{
	char *rest = text + strcspn(text, at);
	if (*rest)
		*rest++ = 0;
	return rest;
}

static void call(JNIEnv *env, jobject callback, const char *signature, ...)
{
	va_list args;
	va_start(args, signature);
	if (callback)
		(*env)->CallVoidMethodV(env, callback, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback), "run", signature), args);
	va_end(args);
}

#define SETTER(name, kept) \
	JNIEXPORT void JNICALL Java_WinBleNativeApi_##name(JNIEnv *env, jobject self, jstring value) \
	{ \
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL); \
		snprintf(kept, sizeof kept, "%s", chars); \
		(*env)->ReleaseStringUTFChars(env, value, chars); \
	}
SETTER(setServiceUuidNative, serviceUuid)
SETTER(setCharacterisitcUuidNative, characteristicUuid)
SETTER(setReferenceDataNative, referenceData)
SETTER(setDataToSendNative, dataToSend)
SETTER(setServiceNameNative, serviceName)

/* Keeps the callback as a global reference, for the native threads to call. */
#define CONFIG(name, kept) \
	JNIEXPORT void JNICALL Java_WinBleNativeApi_##name(JNIEnv *env, jobject self, jobject callback) \
	{ \
		(*env)->GetJavaVM(env, &vm); \
		if (kept) \
			(*env)->DeleteGlobalRef(env, kept); \
		kept = (*env)->NewGlobalRef(env, callback); \
	}
CONFIG(configReferenceDataReceptionCallbackNative, referenceDataReceptionCallback)
CONFIG(configDataSendCallbackNative, dataSendCallback)
CONFIG(configShowDiscoveredDevicesCallbackNative, showDiscoveredDevicesCallback)

JNIEXPORT jstring JNICALL Java_WinBleNativeApi_getHostNameNative(JNIEnv *env, jobject self)
{
	char name[256] = "";
	gethostname(name, sizeof name - 1);
	return (*env)->NewStringUTF(env, name);
}

static void *scan(void *unused)
{
	JNIEnv *env;
	char folder[PATH_SIZE], line[300];
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	air(folder, "");
	while (scanning)
	{
		char seen[MAX_DEVICES][2][128] = {0};
		struct dirent *entry;
		int count = 0, fd;
		DIR *dir = opendir(folder);
		while (dir && count < MAX_DEVICES && (entry = readdir(dir)))
		{
			if (entry->d_name[0] == '.' || (fd = dial(entry->d_name)) < 0)
				continue;
			char *name = readLine(fd, line, sizeof line) ? cut(line, " ") : NULL;
			close(fd);
			if (name && strcmp(line, serviceUuid) == 0)
			{
				snprintf(seen[count][0], 128, "%s", entry->d_name);
				snprintf(seen[count++][1], 128, "%s", name);
			}
		}
		if (dir)
			closedir(dir);
		if (count != foundCount || memcmp(seen, found, sizeof seen))
		{
			pthread_mutex_lock(&foundLock);
			memcpy(found, seen, sizeof found);
			foundCount = count;
			pthread_mutex_unlock(&foundLock);
			(*env)->PushLocalFrame(env, 2 * count + 8);
			jclass string = (*env)->FindClass(env, "java/lang/String");
			jobjectArray macs = (*env)->NewObjectArray(env, count, string, NULL);
			jobjectArray names = (*env)->NewObjectArray(env, count, string, NULL);
			for (int i = 0; i < count; i++)
			{
				(*env)->SetObjectArrayElement(env, macs, i, (*env)->NewStringUTF(env, seen[i][0]));
				(*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, seen[i][1]));
			}
			call(env, showDiscoveredDevicesCallback, "([Ljava/lang/String;[Ljava/lang/String;)V", macs, names);
			(*env)->PopLocalFrame(env, NULL);
		}
		usleep(200000);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_WinBleNativeApi_startScannerNative(JNIEnv *env, jobject self)
{
	foundCount = 0;
	scanning = 1;
	pthread_create(&scanner, NULL, scan, NULL);
}

JNIEXPORT void JNICALL Java_WinBleNativeApi_stopScannerNative(JNIEnv *env, jobject self)
{
	if (!scanning)
		return;
	scanning = 0;
	pthread_join(scanner, NULL);
}

static void *serve(void *unused)
{
	JNIEnv *env;
	struct pollfd incoming = {serviceSocket, POLLIN};
	char line[600];
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
	while (serving)
	{
		if (poll(&incoming, 1, 100) < 1)
			continue;
		int fd = accept(serviceSocket, NULL, NULL);
		dprintf(fd, "%s %s\n", serviceUuid, serviceName);
		if (readLine(fd, line, sizeof line))
		{
			char *reference = cut(line, " "), *deviceName = cut(reference, "@");
			int known = strcmp(line, characteristicUuid) == 0;
			(*env)->PushLocalFrame(env, 8);
			if (known)
				call(env, referenceDataReceptionCallback, "(ZLjava/lang/String;)V", (jboolean) (strcmp(reference, referenceData) == 0), (*env)->NewStringUTF(env, deviceName));
			(*env)->PopLocalFrame(env, NULL);
			write(fd, known ? "1" : "0", 1);
		}
		close(fd);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT void JNICALL Java_WinBleNativeApi_startServiceNative(JNIEnv *env, jobject self)
{
	char mac[18];
	int pid = getpid();
	snprintf(mac, sizeof mac, "02:00:00:%02X:%02X:%02X", pid >> 16 & 255, pid >> 8 & 255, pid & 255);
	air(serviceAddress.sun_path, mac);
	unlink(serviceAddress.sun_path);
	serviceSocket = socket(AF_UNIX, SOCK_STREAM, 0);
	bind(serviceSocket, (struct sockaddr *) &serviceAddress, sizeof serviceAddress);
	listen(serviceSocket, 8);
	serving = 1;
	pthread_create(&service, NULL, serve, NULL);
}

JNIEXPORT void JNICALL Java_WinBleNativeApi_stopServiceNative(JNIEnv *env, jobject self)
{
	if (!serving)
		return;
	serving = 0;
	pthread_join(service, NULL);
	close(serviceSocket);
	unlink(serviceAddress.sun_path);
}

JNIEXPORT void JNICALL Java_WinBleNativeApi_connectServiceNative(JNIEnv *env, jobject self, jint index)
{
	char mac[18] = "", line[300], answer = 0;
	int fd;
	pthread_mutex_lock(&foundLock);
	if (index >= 0 && index < foundCount)
		snprintf(mac, sizeof mac, "%s", found[index][0]);
	pthread_mutex_unlock(&foundLock);
	if (*mac && (fd = dial(mac)) >= 0)
	{
		readLine(fd, line, sizeof line);
		dprintf(fd, "%s %s\n", characteristicUuid, dataToSend);
		read(fd, &answer, 1);
		close(fd);
	}
	call(env, dataSendCallback, "(Z)V", (jboolean) (answer == '1'));
}
