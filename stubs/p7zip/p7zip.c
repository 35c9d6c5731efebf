/*
 * Stand-in for Android's p7zip library (libp7zip.so), which talmevex.study.sevenzip.ZipUtils loads:
 * executeCommand runs its 7z command line with the machine's 7z (Debian's p7zip-full) and returns 7z's exit status.
 * The line is split at spaces outside single quotes, the quotes removed, and a backslash outside them keeps
 * the next character as it is, as in a shell ('\'' stands for a quote); it runs without a shell, and with
 * its standard input, output and error on /dev/null, as the library has no terminal.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_talmevex_study_sevenzip_ZipUtils_executeCommand(JNIEnv *env, jclass cls, jstring command)
{
	const char *line = (*env)->GetStringUTFChars(env, command, NULL);
	size_t length = strlen(line);
	char *text = malloc(length + 1);
	char **argv = malloc((length + 2) * sizeof(char *));
	char *out = text;
	int argc = 0, quoted = 0, inArgument = 0;
	const char *p;

	for (p = line; ; p++) {
		if (*p == '\0' || (*p == ' ' && !quoted)) {
			if (inArgument) {
				*out++ = '\0';
				inArgument = 0;
			}
			if (*p == '\0') {
				break;
			}
			continue;
		}
		if (!inArgument) {
			argv[argc++] = out;
			inArgument = 1;
		}
		if (*p == '\\' && !quoted && p[1] != '\0') {
			*out++ = *++p;
		} else if (*p == '\'') {
			quoted = !quoted;
		} else {
			*out++ = *p;
		}
	}
	argv[argc] = NULL;
	(*env)->ReleaseStringUTFChars(env, command, line);

	int status = -1;
	pid_t pid = argc > 0 ? fork() : -1;
	if (pid == 0) {
		int nullFd = open("/dev/null", O_RDWR);
		dup2(nullFd, 0);
		dup2(nullFd, 1);
		dup2(nullFd, 2);
		execvp(argv[0], argv);
		_exit(127);
	}
	if (pid > 0 && waitpid(pid, &status, 0) == pid && WIFEXITED(status)) {
		status = WEXITSTATUS(status);
	} else {
		status = -1;
	}
	free(argv);
	free(text);
	return status;
}
