/*
 * Stand-in for libretro's ffmpeg core (the "video" system's core), which Debian doesn't ship: a
 * small libretro core that asks for the file's path, decodes the video's pictures through a pipe
 * from Debian's ffmpeg program (apt-get install ffmpeg) as raw frames of one fixed size, and hands
 * one picture to the frontend each retro_run. It plays no sound; after the last picture it keeps
 * showing that one. Loading fails when ffmpeg can't decode the file.
 * Build: gcc -shared -fPIC -O2 -o ffmpeg_libretro.so ffmpeg.c
 */
#include "../libretro.h"
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

enum { WIDTH = 320, HEIGHT = 240, FPS = 30, SET_PIXEL_FORMAT = 10, XRGB8888 = 1 };

static environment_t environment;
static video_t video;
static input_poll_t poll;
static uint32_t frame[WIDTH * HEIGHT];
static FILE *pipe_in;
static pid_t decoder;

/* Reads one whole picture from ffmpeg; false at the end of the video or when it failed. */
static bool next_frame(void) {
    return pipe_in && fread(frame, sizeof frame, 1, pipe_in) == 1;
}

static void stop(void) {
    if (pipe_in) fclose(pipe_in);
    if (decoder > 0) {
        kill(decoder, SIGTERM);
        waitpid(decoder, NULL, 0);
    }
    pipe_in = NULL;
    decoder = 0;
}

void retro_set_environment(environment_t cb) { environment = cb; }
void retro_set_video_refresh(video_t cb) { video = cb; }
void retro_set_input_poll(input_poll_t cb) { poll = cb; }
void retro_set_input_state(input_state_t cb) { (void) cb; }
void retro_deinit(void) { stop(); }

void retro_get_system_info(struct system_info *info) {
    info->library_name = "ffmpeg";
    info->library_version = "1";
    info->valid_extensions = "mp4|mkv|webm|mov|avi";
    info->need_fullpath = true;
    info->block_extract = false;
}

void retro_get_system_av_info(struct av_info *info) {
    info->geometry = (struct game_geometry) {WIDTH, HEIGHT, WIDTH, HEIGHT, 4.0f / 3.0f};
    info->timing = (struct system_timing) {FPS, 44100.0};
}

bool retro_load_game(const struct game_info *game) {
    if (!game || !game->path) return false;
    char size[32], rate[16];
    snprintf(size, sizeof size, "scale=%d:%d", WIDTH, HEIGHT);
    snprintf(rate, sizeof rate, "%d", FPS);
    int fds[2];
    if (pipe(fds) != 0) return false;
    decoder = fork();
    if (decoder < 0) {
        close(fds[0]);
        close(fds[1]);
        return false;
    }
    if (decoder == 0) {
        dup2(fds[1], STDOUT_FILENO);
        close(fds[0]);
        close(fds[1]);
        execlp("ffmpeg", "ffmpeg", "-nostdin", "-v", "error", "-i", game->path, "-an", "-vf", size, "-r", rate,
                "-f", "rawvideo", "-pix_fmt", "bgra", "-", (char *) NULL);
        _exit(127);
    }
    close(fds[1]);
    pipe_in = fdopen(fds[0], "rb");
    unsigned format = XRGB8888;
    if (!environment(SET_PIXEL_FORMAT, &format) || !next_frame()) {
        stop();
        return false;
    }
    return true;
}

void retro_run(void) {
    poll();
    video(frame, WIDTH, HEIGHT, WIDTH * sizeof(uint32_t));
    next_frame();
}

void retro_unload_game(void) { stop(); }
