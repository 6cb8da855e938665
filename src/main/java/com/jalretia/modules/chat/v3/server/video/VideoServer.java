/*
 * Gathers the string and number constants used to talk to the video server: configuration keys,
 * plugin identifiers, error texts, message values and message field names. The interface is
 * package-private and extends Team, and its nested interfaces hold only implicitly public static
 * final constants. Code pairs them as key and value, for example Field.REQUEST with Value.CREATE,
 * as VideoRoomPreferences does when it encodes a create request.
 */
package com.jalretia.modules.chat.v3.server.video;

import com.jalretia.modules.chat.v3.Team;

import java.util.Arrays;
import java.util.List;

interface VideoServer extends Team {

  interface Config {

    /**
     * Ordered list from VP8 to AV1, built with Arrays.asList, so it is fixed-size: set works, but
     * add or remove throws UnsupportedOperationException.
     */
    List<VideoServerVideoCodec> VIDEO_CODECS_PRIORITY = Arrays.asList(VideoServerVideoCodec.VP8,
        VideoServerVideoCodec.H264, VideoServerVideoCodec.VP9, VideoServerVideoCodec.H265, VideoServerVideoCodec.AV1);

    /**
     * Config key names; Config.SECRET and Field.SECRET share the text secret but belong to
     * different groups.
     */
    String HOST = "host";
    String PORT = "port";
    String SECRET = "secret";

  }

  interface Plugin {

    /**
     * Janus plugin identifiers, one for video rooms and one for the audio bridge.
     */
    String VIDEO = "janus.plugin.videoroom";
    String AUDIO = "janus.plugin.audiobridge";
  }

  interface ServerError {

    /**
     * ACK and SUCCESS here carry the same texts as Value.ACK and Value.SUCCESS.
     */
    String ICE_FAILED = "ICE failed";
    String PC_CLOSED = "Close PC";
    String ACK = "ack";
    String SUCCESS = "success";

  }

  interface Error {

    String UNKNOWN = "Unknown error";
    /**
     * The only int constant in these groups: a numeric code rather than a message text.
     */
    int HANDLE_NOT_FOUND = 459;
  }

  /**
   * Texts placed as values under Field keys, e.g. create under Field.REQUEST for room creation.
   */
  interface Value {

    String FEED = "feed";
    String STREAMS = "streams";
    String MID = "mid";
    String UNKNOWN = "unknown";
    String CREATE = "create";
    String ATTACH = "attach";
    String SUCCESS = "success";
    String MESSAGE = "message";
    String JOIN = "join";
    String EVENT = "event";
    String PUBLISH = "publish";
    String PUBLISHER = "publisher";
    String SUBSCRIBER = "subscriber";
    String SUBSCRIBE = "subscribe";
    String UNPUBLISH = "unpublish";
    String MUTE = "mute";
    String UNMUTE = "unmute";
    String LEAVE = "leave";
    String DESTROY = "destroy";
    String ACK = "ack";
    String ERROR = "error";
    String HANGUP = "hangup";
    String TALKING = "talking";
    String STOPPED_TALKING = "stopped-talking";
    String WEBRTC_UP = "webrtcup";
    String MEDIA = "media";
    String START = "start";
    String UNSUBSCRIBE = "unsubscribe";
    String CONFIGURE = "configure";
    String DETACH = "detach";
    String DETACHED = "detached";
    String LIST = "list";
    String OK = "ok";
  }

  /**
   * Wire key names; several constants share one key: STREAM_TYPE and TYPE both give type, and
   * PARTICIPANT_ID and ID both give id.
   */
  interface Field {

    String STREAM_TYPE = "type";
    String MINDEX = "mindex";
    String CODEC = "codec";
    String SVC = "svc";
    String SIMULCAST = "simulcast";
    String PARTICIPANT_ID = "id";
    String SETUP = "setup";
    String PLUGIN = "plugin";
    String JANUS = "janus";
    String ROOM = "room";
    String DESCRIPTION = "description";
    String SECRET = "secret";
    String PIN = "pin";
    String PERMANENT = "permanent";
    String IS_PRIVATE = "is_private";
    String ALLOWED = "allowed";
    String SAMPLING_RATE = "sampling_rate";
    String AUDIO_LEVEL_EXT = "audiolevel_ext";
    String AUDIO_LEVEL_EVENT = "audiolevel_event";
    String AUDIO_ACTIVE_PACKETS = "audio_active_packets";
    String AUDIO_LEVEL_AVERAGE = "audio_level_average";
    String DEFAULT_PRE_BUFFERING = "default_prebuffering";
    String RECORD = "record";
    String RECORD_FILE = "record_file";
    String HANDLE_ID = "handle_id";
    String PLUGIN_DATA = "plugindata";
    String REQUEST = "request";
    String JSEP = "jsep";
    String PTYPE = "ptype";
    String DISPLAY = "display";
    String AUDIO_CODEC = "audiocodec";
    String VIDEO_CODEC = "videocodec";
    String BITRATE = "bitrate";
    String FILENAME = "filename";
    String STREAMS = "streams";
    String MID = "mid";
    String TRANSACTION = "transaction";
    String ERROR = "error";
    String ERROR_CODE = "error_code";
    String REASON = "reason";

    String REQUIRE_PVT_ID = "require_pvtid";
    String PUBLISHERS = "publishers";
    String BITRATE_CAP = "bitrate_cap";
    String FIR_FREQ = "fir_freq";
    String VP9_PROFILE = "vp9_profile";
    String H264_PROFILE = "h264_profile";
    String OPUS_FEC = "opus_fec";
    String VIDEO_SVC = "video_svc";
    String VIDEO_ORIENT_EXT = "videoorient_ext";
    String PLAYOUT_DELAY_EXT = "playoutdelay_ext";
    String TRANSPORT_WIDE_CC_EXT = "transport_wide_cc_ext";
    /**
     * Constant names do not always match the key text, e.g. RECORD_DIR is rec_dir and
     * AUDIO_LEVEL_EXT is audiolevel_ext, so search by the key text.
     */
    String RECORD_DIR = "rec_dir";
    String LOCK_RECORD = "lock_record";
    String NOTIFY_JOINING = "notify_joining";
    String REQUIRE_E2EE = "require_e2ee";
    String SENDER = "sender";
    String TALKING = "talking";
    String DATA = "data";
    String SESSION_ID = "session_id";
    String API_SECRET = "apisecret";
    String ID = "id";
    String BODY = "body";
    String MUTED = "muted";
    String TYPE = "type";
    String MESSAGE = "message";
    String AUDIO_BRIDGE = "audiobridge";
    String LEAVING = "leaving";
    String JOINED = "joined";
    String FEED = "feed";
    String RECEIVING = "receiving";
    String FEED_ID = "feed_id";
    String DESCRIPTIONS = "descriptions";
    String VIDEO_ROOM = "videoroom";
    String UPDATED = "updated";
    String CODE = "code";
    String LIST = "list";
  }

}
