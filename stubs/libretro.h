/*
 * What the stand-in libretro cores in stubs/ (glcore, ffmpegcore) share: the libretro API's
 * callback types and structures, laid out as libretro lays them out, and the exports that a core
 * with no sound input, save states, cheats or memory map answers the same way. Each core includes
 * it in its one source file.
 */
#include <stdbool.h>
#include <stddef.h>
#include <stdint.h>

typedef bool (*environment_t)(unsigned cmd, void *data);
typedef void (*video_t)(const void *data, unsigned width, unsigned height, size_t pitch);
typedef void (*audio_sample_t)(int16_t left, int16_t right);
typedef size_t (*audio_batch_t)(const int16_t *data, size_t frames);
typedef void (*input_poll_t)(void);
typedef int16_t (*input_state_t)(unsigned port, unsigned device, unsigned index, unsigned id);

struct system_info { const char *library_name, *library_version, *valid_extensions; bool need_fullpath, block_extract; };
struct game_geometry { unsigned base_width, base_height, max_width, max_height; float aspect_ratio; };
struct system_timing { double fps, sample_rate; };
struct av_info { struct game_geometry geometry; struct system_timing timing; };
struct game_info { const char *path; const void *data; size_t size; const char *meta; };

unsigned retro_api_version(void) { return 1; }
void retro_set_audio_sample(audio_sample_t cb) { (void) cb; }
void retro_set_audio_sample_batch(audio_batch_t cb) { (void) cb; }
void retro_set_controller_port_device(unsigned port, unsigned device) { (void) port; (void) device; }
void retro_init(void) {}
void retro_reset(void) {}

bool retro_load_game_special(unsigned type, const struct game_info *info, size_t count) {
    (void) type; (void) info; (void) count;
    return false;
}

unsigned retro_get_region(void) { return 0; }
size_t retro_serialize_size(void) { return 0; }
bool retro_serialize(void *data, size_t size) { (void) data; (void) size; return false; }
bool retro_unserialize(const void *data, size_t size) { (void) data; (void) size; return false; }
void retro_cheat_reset(void) {}
void retro_cheat_set(unsigned index, bool enabled, const char *code) { (void) index; (void) enabled; (void) code; }
void *retro_get_memory_data(unsigned id) { (void) id; return NULL; }
size_t retro_get_memory_size(unsigned id) { (void) id; return 0; }
