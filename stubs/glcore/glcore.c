/*
 * Stand-in for a hardware-rendered libretro core (such as an N64 core with an OpenGL renderer),
 * which Debian doesn't ship: a small libretro core that asks the frontend for an OpenGL 3.3 core
 * context through SET_HW_RENDER and, each frame, clears the frontend's framebuffer to a colour
 * that follows the joypad: blue, or orange while A is held. It loads any file as its game.
 * Build: gcc -shared -fPIC -O2 -o glcore_libretro.so glcore.c
 */
#include "../libretro.h"

typedef void (*context_t)(void);
typedef uintptr_t (*framebuffer_t)(void);
typedef void *(*proc_address_t)(const char *name);

/* The frontend's OpenGL context request, as libretro lays it out. */
struct hw_render {
    int context_type;
    context_t context_reset;
    framebuffer_t get_current_framebuffer;
    proc_address_t get_proc_address;
    bool depth, stencil, bottom_left_origin;
    unsigned version_major, version_minor;
    bool cache_context;
    context_t context_destroy;
    bool debug_context;
};

enum { WIDTH = 320, HEIGHT = 240, OPENGL_CORE = 3, SET_PIXEL_FORMAT = 10, SET_HW_RENDER = 14,
       XRGB8888 = 1, JOYPAD = 1, JOYPAD_A = 8, GL_FRAMEBUFFER = 0x8D40, GL_COLOR_BUFFER_BIT = 0x4000 };

static environment_t environment;
static video_t video;
static input_poll_t poll;
static input_state_t input;
static struct hw_render hw;
static void (*bind_framebuffer)(unsigned target, unsigned framebuffer);
static void (*viewport)(int x, int y, int width, int height);
static void (*clear_color)(float r, float g, float b, float a);
static void (*clear)(unsigned mask);

static void reset(void) {
    bind_framebuffer = (void (*)(unsigned, unsigned)) hw.get_proc_address("glBindFramebuffer");
    viewport = (void (*)(int, int, int, int)) hw.get_proc_address("glViewport");
    clear_color = (void (*)(float, float, float, float)) hw.get_proc_address("glClearColor");
    clear = (void (*)(unsigned)) hw.get_proc_address("glClear");
}

static void destroy(void) {}

void retro_set_environment(environment_t cb) { environment = cb; }
void retro_set_video_refresh(video_t cb) { video = cb; }
void retro_set_input_poll(input_poll_t cb) { poll = cb; }
void retro_set_input_state(input_state_t cb) { input = cb; }
void retro_deinit(void) {}

void retro_get_system_info(struct system_info *info) {
    info->library_name = "glcore";
    info->library_version = "1";
    info->valid_extensions = "n64|z64|v64|bin";
    info->need_fullpath = true;
    info->block_extract = false;
}

void retro_get_system_av_info(struct av_info *info) {
    info->geometry = (struct game_geometry) {WIDTH, HEIGHT, WIDTH, HEIGHT, 4.0f / 3.0f};
    info->timing = (struct system_timing) {60.0, 44100.0};
}

bool retro_load_game(const struct game_info *game) {
    (void) game;
    unsigned format = XRGB8888;
    environment(SET_PIXEL_FORMAT, &format);
    hw = (struct hw_render) {0};
    hw.context_type = OPENGL_CORE;
    hw.context_reset = reset;
    hw.context_destroy = destroy;
    hw.depth = hw.stencil = hw.bottom_left_origin = true;
    hw.version_major = 3;
    hw.version_minor = 3;
    return environment(SET_HW_RENDER, &hw);
}

void retro_run(void) {
    poll();
    bool a = input(0, JOYPAD, 0, JOYPAD_A) != 0;
    bind_framebuffer(GL_FRAMEBUFFER, (unsigned) hw.get_current_framebuffer());
    viewport(0, 0, WIDTH, HEIGHT);
    if (a) clear_color(1.0f, 0.5f, 0.0f, 1.0f);
    else clear_color(0.0f, 0.25f, 1.0f, 1.0f);
    clear(GL_COLOR_BUFFER_BIT);
    video((const void *) (intptr_t) -1, WIDTH, HEIGHT, 0);
}

void retro_unload_game(void) {}
