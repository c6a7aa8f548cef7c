/*
 * Holds metadata key names as public static String fields grouped into nested classes, one group
 * per vocabulary such as Dublin Core, TIFF/EXIF, XMP dynamic media, HTTP headers and mail
 * messages. No code in these classes reads the values. QetcherRawMetadataProcessorImpl collects
 * every public field of all twelve nested classes by reflection in its static initializer and
 * publishes them as one Field array from getFields. Any public field added to one of those classes
 * therefore joins that array, but a new nested class joins only if it is also passed to _addFields
 * there. Many values have the form prefix:name, built from prefix fields declared earlier in the
 * same class.
 */
package de.jallavia.qetcher.liferay.client.impl.liferay71;

/**
 * No code refers to these fields by name because they are only reached through reflection, and
 * none of them has per-field Javadoc; the two suppressions cover both cases.
 */
@SuppressWarnings({"unused", "checkstyle:javadocvariable"})
public class QetcherRawMetadataProcessorFields {
	// Keys in this group are bare names without a prefix, and their case varies from key to key,
	// e.g. "prg_ID" and "Conventions", so they must be matched exactly as written.
	public static class ClimateForcast {
		public static String PROGRAM_ID = "prg_ID";
		public static String COMMAND_LINE = "cmd_ln";
		public static String HISTORY = "history";
		public static String TABLE_ID = "table_id";
		public static String INSTITUTION = "institution";
		public static String SOURCE = "source";
		public static String CONTACT = "contact";
		public static String PROJECT_ID = "project_id";
		public static String CONVENTIONS = "Conventions";
		public static String REFERENCES = "references";
		public static String ACKNOWLEDGEMENT = "acknowledgement";
		public static String REALIZATION = "realization";
		public static String EXPERIMENT_ID = "experiment_id";
		public static String COMMENT = "comment";
		public static String MODEL_NAME_ENGLISH = "model_name_english";
	}

	// Keys here are hyphenated, header-style names such as "License-Url" rather than prefixed
	// names.
	public static class CreativeCommons {
		public static String LICENSE_URL = "License-Url";
		public static String LICENSE_LOCATION = "License-Location";
		public static String WORK_TYPE = "Work-Type";
	}

	// The namespace URIs and prefixes are public fields too, so the processor's getFields returns
	// them alongside the real keys.
	public static class DublinCore {
		public static String NAMESPACE_URI_DC = "http://purl.org/dc/elements/1.1/";
		public static String NAMESPACE_URI_DC_TERMS = "http://purl.org/dc/terms/";

		/**
		 * These prefixes must stay declared above the keys that use them, because Java rejects a
		 * forward reference to a static field by simple name inside a static initializer.
		 */
		public static String PREFIX_DC = "dc";
		public static String PREFIX_DC_TERMS = "dcterms";

		/**
		 * Evaluates to "dc:format"; the other dc keys below are built the same way.
		 */
		public static String FORMAT = PREFIX_DC + ":" + "format";
		public static String IDENTIFIER = PREFIX_DC + ":" + "identifier";
		/**
		 * MODIFIED and CREATED use the dcterms prefix, giving "dcterms:modified" and
		 * "dcterms:created", while every other key in this class uses dc.
		 */
		public static String MODIFIED = PREFIX_DC_TERMS + ":" + "modified";
		public static String CONTRIBUTOR = PREFIX_DC + ":" + "contributor";
		public static String COVERAGE = PREFIX_DC + ":" + "coverage";
		public static String CREATOR = PREFIX_DC + ":" + "creator";
		public static String CREATED = PREFIX_DC_TERMS + ":" + "created";
		public static String DATE = PREFIX_DC + ":" + "date";
		public static String DESCRIPTION = PREFIX_DC + ":" + "description";
		public static String LANGUAGE = PREFIX_DC + ":" + "language";
		public static String PUBLISHER = PREFIX_DC + ":" + "publisher";
		public static String RELATION = PREFIX_DC + ":" + "relation";
		public static String RIGHTS = PREFIX_DC + ":" + "rights";
		public static String SOURCE = PREFIX_DC + ":" + "source";
		public static String SUBJECT = PREFIX_DC + ":" + "subject";
		public static String TITLE = PREFIX_DC + ":" + "title";
		public static String TYPE = PREFIX_DC + ":" + "type";
	}

	// These values are written out literally with the geo prefix instead of being built from a
	// prefix field.
	public static class Geographic {
		public static String LATITUDE = "geo:lat";
		public static String LONGITUDE = "geo:long";
		public static String ALTITUDE = "geo:alt";
	}

	// Standard HTTP header names, kept in their usual mixed case, so matching is case-sensitive on
	// these exact spellings.
	public static class HttpHeaders {
		public static String CONTENT_ENCODING = "Content-Encoding";
		public static String CONTENT_LANGUAGE = "Content-Language";
		public static String CONTENT_LENGTH = "Content-Length";
		public static String CONTENT_LOCATION = "Content-Location";
		public static String CONTENT_DISPOSITION = "Content-Disposition";
		public static String CONTENT_MD5 = "Content-MD5";
		public static String CONTENT_TYPE = "Content-Type";
		public static String LAST_MODIFIED = "Last-Modified";
		public static String LOCATION = "Location";
	}

	// Mixes two naming schemes: some keys start with MESSAGE_PREFIX ("Message:"), while others,
	// such as "Message-From", use a hyphen and no colon, so the two sets never produce the same
	// key.
	public static class Message {
		public static String MESSAGE_PREFIX = "Message:";
		/**
		 * Builds "Message:Raw-Header:", which ends in a colon and is therefore a prefix rather
		 * than a complete key.
		 */
		public static String MESSAGE_RAW_HEADER_PREFIX = MESSAGE_PREFIX + "Raw-Header:";
		public static String MESSAGE_RECIPIENT_ADDRESS = "Message-Recipient-Address";
		public static String MESSAGE_FROM = "Message-From";
		public static String MESSAGE_TO = "Message-To";
		public static String MESSAGE_CC = "Message-Cc";
		public static String MESSAGE_BCC = "Message-Bcc";
		public static String MULTIPART_SUBTYPE = "Multipart-Subtype";
		public static String MULTIPART_BOUNDARY = "Multipart-Boundary";
		/**
		 * Resolves to "Message:From-Name"; the other MESSAGE_PREFIX keys below are composed the
		 * same way.
		 */
		public static String MESSAGE_FROM_NAME = MESSAGE_PREFIX +"From-Name";
		public static String MESSAGE_FROM_EMAIL = MESSAGE_PREFIX + "From-Email";
		public static String MESSAGE_TO_NAME = MESSAGE_PREFIX+ "To-Name";
		public static String MESSAGE_TO_DISPLAY_NAME = MESSAGE_PREFIX+ "To-Display-Name";
		public static String MESSAGE_TO_EMAIL = MESSAGE_PREFIX + "To-Email";
		public static String MESSAGE_CC_NAME = MESSAGE_PREFIX + "CC-Name";
		public static String MESSAGE_CC_DISPLAY_NAME = MESSAGE_PREFIX + "CC-Display-Name";
		public static String MESSAGE_CC_EMAIL = MESSAGE_PREFIX + "CC-Email";
		public static String MESSAGE_BCC_NAME = MESSAGE_PREFIX + "BCC-Name";
		public static String MESSAGE_BCC_DISPLAY_NAME = MESSAGE_PREFIX + "BCC-Display-Name";
		public static String MESSAGE_BCC_EMAIL = MESSAGE_PREFIX + "BCC-Email";
	}

	// NAMESPACE_URI_DOC_META and PREFIX_DOC_META are public fields too, so they appear in the
	// reflected list next to the keys.
	public static class Office {
		public static String NAMESPACE_URI_DOC_META= "urn:oasis:names:tc:opendocument:xmlns:meta:1.0";

		public static String PREFIX_DOC_META= "meta";

		/**
		 * Unlike the keys below, this value does not use PREFIX_DOC_META and ends in a colon, so
		 * it is a prefix for names rather than a key.
		 */
		public static String USER_DEFINED_METADATA_NAME_PREFIX = "custom:";
		/**
		 * Resolves to "meta:keyword"; all the count, date and mapi keys that follow are built the
		 * same way.
		 */
		public static String KEYWORDS = PREFIX_DOC_META + ":" + "keyword";
		public static String INITIAL_AUTHOR = PREFIX_DOC_META + ":" + "initial-author";
		public static String LAST_AUTHOR = PREFIX_DOC_META + ":" + "last-author";
		public static String AUTHOR = PREFIX_DOC_META + ":" + "author";
		public static String CREATION_DATE = PREFIX_DOC_META + ":" + "creation-date";
		public static String SAVE_DATE = PREFIX_DOC_META + ":" + "save-date";
		public static String PRINT_DATE = PREFIX_DOC_META + ":" + "print-date";
		public static String SLIDE_COUNT = PREFIX_DOC_META + ":" + "slide-count";
		public static String PAGE_COUNT = PREFIX_DOC_META + ":" + "page-count";
		public static String PARAGRAPH_COUNT = PREFIX_DOC_META + ":" + "paragraph-count";
		public static String LINE_COUNT = PREFIX_DOC_META + ":" + "line-count";
		public static String WORD_COUNT = PREFIX_DOC_META + ":" + "word-count";
		public static String CHARACTER_COUNT = PREFIX_DOC_META + ":" + "character-count";
		public static String CHARACTER_COUNT_WITH_SPACES = PREFIX_DOC_META + ":" + "character-count-with-spaces";
		public static String TABLE_COUNT = PREFIX_DOC_META + ":" + "table-count";
		public static String IMAGE_COUNT = PREFIX_DOC_META + ":" + "image-count";
		public static String OBJECT_COUNT = PREFIX_DOC_META + ":" + "object-count";
		public static String MAPI_MESSAGE_CLASS = PREFIX_DOC_META + ":" + "mapi-message-class";
		public static String MAPI_SENT_BY_SERVER_TYPE = PREFIX_DOC_META + ":" + "mapi-sent-by-server-type";
		public static String MAPI_FROM_REPRESENTING_NAME = PREFIX_DOC_META + ":" + "mapi-from-representing-name";
		public static String MAPI_FROM_REPRESENTING_EMAIL = PREFIX_DOC_META + ":" + "mapi-from-representing-email";
		public static String MAPI_MESSAGE_CLIENT_SUBMIT_TIME = PREFIX_DOC_META + ":" + "mapi-msg-client-submit-time";
	}

	// PREFIX sits after the namespace and before the keys, as the static initializer order
	// requires, so CATEGORY becomes "cp:category".
	public static class OfficeOpenXMLCore {
		public static String NAMESPACE_URI = "http://schemas.openxmlformats.org/package/2006/metadata/core-properties/";
		public static String PREFIX = "cp";
		public static String CATEGORY = PREFIX + ":" + "category";
		public static String CONTENT_STATUS = PREFIX + ":" + "contentStatus";
		public static String LAST_MODIFIED_BY = PREFIX + ":" + "lastModifiedBy";
		public static String LAST_PRINTED = PREFIX + ":" + "lastPrinted";
		public static String REVISION = PREFIX + ":" + "revision";
		public static String VERSION = PREFIX + ":" + "version";
		public static String SUBJECT = PREFIX + ":" + "subject";
	}

	// Although the group is named TIFF, some keys here use the exif prefix, e.g. FLASH_FIRED is
	// "exif:Flash", so the prefix cannot be inferred from the class.
	public static class TIFF {
		public static String BITS_PER_SAMPLE = "tiff:BitsPerSample";
		public static String IMAGE_LENGTH = "tiff:ImageLength";
		public static String IMAGE_WIDTH = "tiff:ImageWidth";
		public static String SAMPLES_PER_PIXEL = "tiff:SamplesPerPixel";
		public static String FLASH_FIRED = "exif:Flash";
		public static String EXPOSURE_TIME = "exif:ExposureTime";
		public static String F_NUMBER = "exif:FNumber";
		public static String FOCAL_LENGTH = "exif:FocalLength";
		public static String ISO_SPEED_RATINGS = "exif:IsoSpeedRatings";
		public static String EQUIPMENT_MAKE = "tiff:Make";
		public static String EQUIPMENT_MODEL = "tiff:Model";
		public static String SOFTWARE = "tiff:Software";
		public static String ORIENTATION = "tiff:Orientation";
		public static String RESOLUTION_HORIZONTAL = "tiff:XResolution";
		public static String RESOLUTION_VERTICAL = "tiff:YResolution";
		public static String RESOLUTION_UNIT = "tiff:ResolutionUnit";
		public static String ORIGINAL_DATE = "exif:DateTimeOriginal";
		public static String EXIF_PAGE_COUNT = "exif:PageCount";
	}

	// Plain camel-case names with no prefix.
	public static class TikaMetadataKeys {
		public static String RESOURCE_NAME_KEY = "resourceName";
		public static String PROTECTED = "protected";
		public static String EMBEDDED_RELATIONSHIP_ID = "embeddedRelationshipId";
		public static String EMBEDDED_STORAGE_CLASS_ID = "embeddedStorageClassId";
		public static String EMBEDDED_RESOURCE_TYPE = "embeddedResourceType";
	}

	// Dotted lower-case names; this is the only group that uses dots as separators.
	public static class TikaMimeKeys {
		public static String TIKA_MIME_FILE = "tika.mime.file";
		public static String MIME_TYPE_MAGIC = "mime.type.magic";
	}

	// Every key here is a literal with the xmpDM prefix; with 47 entries this is the largest
	// group.
	public static class XMPDM {
		public static String ABS_PEAK_AUDIO_FILE_PATH = "xmpDM:absPeakAudioFilePath";
		public static String ALBUM = "xmpDM:album";
		public static String ALT_TAPE_NAME = "xmpDM:altTapeName";
		public static String ARTIST = "xmpDM:artist";
		public static String ALBUM_ARTIST = "xmpDM:albumArtist";
		public static String AUDIO_MOD_DATE = "xmpDM:audioModDate";
		public static String AUDIO_SAMPLE_RATE = "xmpDM:audioSampleRate";
		public static String AUDIO_SAMPLE_TYPE = "xmpDM:audioSampleType";
		public static String AUDIO_CHANNEL_TYPE = "xmpDM:audioChannelType";
		public static String AUDIO_COMPRESSOR = "xmpDM:audioCompressor";
		public static String COMPILATION = "xmpDM:compilation";
		public static String COMPOSER = "xmpDM:composer";
		public static String COPYRIGHT = "xmpDM:copyright";
		public static String DISC_NUMBER = "xmpDM:discNumber";
		public static String DURATION = "xmpDM:duration";
		public static String ENGINEER = "xmpDM:engineer";
		public static String FILE_DATA_RATE = "xmpDM:fileDataRate";
		public static String GENRE = "xmpDM:genre";
		public static String INSTRUMENT = "xmpDM:instrument";
		public static String KEY = "xmpDM:key";
		public static String LOG_COMMENT = "xmpDM:logComment";
		public static String LOOP = "xmpDM:loop";
		public static String NUMBER_OF_BEATS = "xmpDM:numberOfBeats";
		public static String METADATA_MOD_DATE = "xmpDM:metadataModDate";
		public static String PULL_DOWN = "xmpDM:pullDown";
		public static String RELATIVE_PEAK_AUDIO_FILE_PATH = "xmpDM:relativePeakAudioFilePath";
		public static String RELEASE_DATE = "xmpDM:releaseDate";
		public static String SCALE_TYPE = "xmpDM:scaleType";
		public static String SCENE = "xmpDM:scene";
		public static String SHOT_DATE = "xmpDM:shotDate";
		public static String SHOT_LOCATION = "xmpDM:shotLocation";
		public static String SHOT_NAME = "xmpDM:shotName";
		public static String SPEAKER_PLACEMENT = "xmpDM:speakerPlacement";
		public static String STRETCH_MODE = "xmpDM:stretchMode";
		public static String TAPE_NAME = "xmpDM:tapeName";
		public static String TEMPO = "xmpDM:tempo";
		public static String TIME_SIGNATURE = "xmpDM:timeSignature";
		public static String TRACK_NUMBER = "xmpDM:trackNumber";
		public static String VIDEO_ALPHA_MODE = "xmpDM:videoAlphaMode";
		public static String VIDEO_ALPHA_UNITY_IS_TRANSPARENT = "xmpDM:videoAlphaUnityIsTransparent";
		public static String VIDEO_COLOR_SPACE = "xmpDM:videoColorSpace";
		public static String VIDEO_COMPRESSOR = "xmpDM:videoCompressor";
		public static String VIDEO_FIELD_ORDER = "xmpDM:videoFieldOrder";
		public static String VIDEO_FRAME_RATE = "xmpDM:videoFrameRate";
		public static String VIDEO_MOD_DATE = "xmpDM:videoModDate";
		public static String VIDEO_PIXEL_DEPTH = "xmpDM:videoPixelDepth";
		public static String VIDEO_PIXEL_ASPECT_RATIO = "xmpDM:videoPixelAspectRatio";
	}
}
