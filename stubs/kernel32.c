/*
 * Stand-in for Windows' kernel32, for running SerialPort off Windows. It exports only the
 * functions that SerialPort calls and does their work on a POSIX tty, such as one end of a
 * pseudo-terminal pair made by socat. A handle points at the port's file descriptor and the
 * timeouts given to SetCommTimeouts. GetLastError returns the errno of this thread's last failed
 * call. The 002_win32 build compiles it to target/libkernel32.so, which JNA loads for
 * Native.load("kernel32", ...) when jna.library.path points there.
 */
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdlib.h>
#include <sys/ioctl.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

typedef uint32_t DWORD;
typedef uint16_t WORD;
typedef uint8_t BYTE;
typedef int BOOL;

#define INVALID_HANDLE_VALUE ((void *) -1)
#define GENERIC_READ 0x80000000u
#define GENERIC_WRITE 0x40000000u
#define PURGE_TXCLEAR 0x0004
#define PURGE_RXCLEAR 0x0008
#define NOPARITY 0
#define ODDPARITY 1
#define EVENPARITY 2
#define ONESTOPBIT 0
#define TWOSTOPBITS 2

typedef struct {
    DWORD ReadIntervalTimeout, ReadTotalTimeoutMultiplier, ReadTotalTimeoutConstant;
    DWORD WriteTotalTimeoutMultiplier, WriteTotalTimeoutConstant;
} COMMTIMEOUTS;

typedef struct {
    DWORD dwFlags, cbInQue, cbOutQue;
} COMSTAT;

typedef struct {
    DWORD DCBlength, BaudRate, dwFlags;
    WORD wReserved, XonLim, XoffLim;
    BYTE ByteSize, Parity, StopBits;
    char XonChar, XoffChar, ErrorChar, EofChar, EvtChar;
    WORD wReserved1;
} DCB;

struct port {
    int fd;
    COMMTIMEOUTS timeouts;
};

static const struct { DWORD rate; speed_t speed; } bauds[] = {
    {110, B110}, {300, B300}, {600, B600}, {1200, B1200}, {2400, B2400}, {4800, B4800},
    {9600, B9600}, {19200, B19200}, {38400, B38400}, {57600, B57600}, {115200, B115200}
};
#define BAUD_COUNT (sizeof bauds / sizeof bauds[0])

/* Indexed by ByteSize - 5. */
static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};

static __thread int last_error;

static BOOL fail(int error) {
    last_error = error;
    return 0;
}

static struct port *port_of(void *handle) {
    if (handle == NULL || handle == INVALID_HANDLE_VALUE) {
        last_error = EBADF;
        return NULL;
    }
    return handle;
}

static long long now_ms(void) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return now.tv_sec * 1000LL + now.tv_nsec / 1000000;
}

int GetLastError(void) {
    return last_error;
}

/* Opens an existing device only: the creation disposition is not needed, nothing is created. */
void *CreateFileA(const char *name, DWORD access, DWORD share, void *security, DWORD disposition,
                  DWORD flags, void *template_file) {
    int mode = (access & GENERIC_WRITE) ? ((access & GENERIC_READ) ? O_RDWR : O_WRONLY) : O_RDONLY;
    int fd = open(name, mode | O_NOCTTY);
    struct port *p;
    if (fd < 0) {
        last_error = errno;
        return INVALID_HANDLE_VALUE;
    }
    p = calloc(1, sizeof *p);
    p->fd = fd;
    return p;
}

BOOL CloseHandle(void *handle) {
    struct port *p = port_of(handle);
    int closed;
    if (!p)
        return 0;
    closed = close(p->fd);
    free(p);
    return closed == 0 ? 1 : fail(errno);
}

/* A tty's queues have fixed sizes: the sizes asked for are accepted as they are. */
BOOL SetupComm(void *handle, DWORD in_queue, DWORD out_queue) {
    return port_of(handle) != NULL;
}

BOOL SetCommTimeouts(void *handle, COMMTIMEOUTS *timeouts) {
    struct port *p = port_of(handle);
    if (!p)
        return 0;
    p->timeouts = *timeouts;
    return 1;
}

BOOL GetCommState(void *handle, DCB *dcb) {
    struct port *p = port_of(handle);
    struct termios t;
    size_t i;
    if (!p)
        return 0;
    if (tcgetattr(p->fd, &t) < 0)
        return fail(errno);
    dcb->DCBlength = sizeof *dcb;
    dcb->BaudRate = 0;
    for (i = 0; i < BAUD_COUNT; i++)
        if (bauds[i].speed == cfgetospeed(&t))
            dcb->BaudRate = bauds[i].rate;
    for (i = 0; i < 4; i++)
        if (sizes[i] == (t.c_cflag & CSIZE))
            dcb->ByteSize = 5 + i;
    dcb->Parity = !(t.c_cflag & PARENB) ? NOPARITY : (t.c_cflag & PARODD) ? ODDPARITY : EVENPARITY;
    dcb->StopBits = (t.c_cflag & CSTOPB) ? TWOSTOPBITS : ONESTOPBIT;
    return 1;
}

/* Puts the tty in raw mode. Mark and space parity and 1.5 stop bits have no termios form. */
BOOL SetCommState(void *handle, DCB *dcb) {
    struct port *p = port_of(handle);
    struct termios t;
    size_t i = 0;
    if (!p)
        return 0;
    while (i < BAUD_COUNT && bauds[i].rate != dcb->BaudRate)
        i++;
    if (i == BAUD_COUNT || dcb->ByteSize < 5 || dcb->ByteSize > 8 || dcb->Parity > EVENPARITY
            || (dcb->StopBits != ONESTOPBIT && dcb->StopBits != TWOSTOPBITS))
        return fail(EINVAL);
    if (tcgetattr(p->fd, &t) < 0)
        return fail(errno);
    cfmakeraw(&t);
    cfsetispeed(&t, bauds[i].speed);
    cfsetospeed(&t, bauds[i].speed);
    t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB);
    t.c_cflag |= sizes[dcb->ByteSize - 5] | CLOCAL | CREAD;
    if (dcb->Parity != NOPARITY)
        t.c_cflag |= PARENB | (dcb->Parity == ODDPARITY ? PARODD : 0);
    if (dcb->StopBits == TWOSTOPBITS)
        t.c_cflag |= CSTOPB;
    return tcsetattr(p->fd, TCSANOW, &t) == 0 ? 1 : fail(errno);
}

BOOL PurgeComm(void *handle, DWORD flags) {
    struct port *p = port_of(handle);
    int rx = (flags & PURGE_RXCLEAR) != 0, tx = (flags & PURGE_TXCLEAR) != 0;
    if (!p)
        return 0;
    if ((rx || tx) && tcflush(p->fd, rx && tx ? TCIOFLUSH : rx ? TCIFLUSH : TCOFLUSH) < 0)
        return fail(errno);
    return 1;
}

/* A tty reports no line errors here: the mask is 0, and the queue counts are the tty's own. */
BOOL ClearCommError(void *handle, DWORD *errors, COMSTAT *stat) {
    struct port *p = port_of(handle);
    int in_queue, out_queue;
    if (!p)
        return 0;
    if (ioctl(p->fd, FIONREAD, &in_queue) < 0 || ioctl(p->fd, TIOCOUTQ, &out_queue) < 0)
        return fail(errno);
    if (errors)
        *errors = 0;
    if (stat) {
        stat->dwFlags = 0;
        stat->cbInQue = in_queue;
        stat->cbOutQue = out_queue;
    }
    return 1;
}

/*
 * Waits for the whole buffer, or until the total read timeout (multiplier * length + constant)
 * runs out, and then succeeds with the bytes that came. With no total timeout it waits for all.
 */
BOOL ReadFile(void *handle, void *buffer, DWORD length, DWORD *read_count, void *overlapped) {
    struct port *p = port_of(handle);
    long long total, deadline;
    DWORD got = 0;
    if (!p)
        return 0;
    total = (long long) p->timeouts.ReadTotalTimeoutMultiplier * length
            + p->timeouts.ReadTotalTimeoutConstant;
    deadline = now_ms() + total;
    while (got < length) {
        struct pollfd pfd = {p->fd, POLLIN, 0};
        long long wait = total ? deadline - now_ms() : -1;
        int ready;
        ssize_t n;
        if (total && wait <= 0)
            break;
        ready = poll(&pfd, 1, (int) wait);
        if (ready < 0 && errno == EINTR)
            continue;
        if (ready < 0)
            return fail(errno);
        if (ready == 0)
            break;
        n = read(p->fd, (char *) buffer + got, length - got);
        if (n < 0 && errno != EINTR && errno != EAGAIN)
            return fail(errno);
        if (n == 0)
            break;
        if (n > 0)
            got += n;
    }
    *read_count = got;
    return 1;
}

BOOL WriteFile(void *handle, const void *buffer, DWORD length, DWORD *written, void *overlapped) {
    struct port *p = port_of(handle);
    DWORD done = 0;
    if (!p)
        return 0;
    while (done < length) {
        ssize_t n = write(p->fd, (const char *) buffer + done, length - done);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0)
            return fail(errno);
        done += n;
    }
    *written = done;
    return 1;
}
