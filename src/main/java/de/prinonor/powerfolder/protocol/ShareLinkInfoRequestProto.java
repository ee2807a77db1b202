package de.prinonor.powerfolder.protocol;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class ShareLinkInfoRequestProto {
    private static final Descriptors.Descriptor internal_static_ShareLinkInfoRequest_descriptor;
    private static final com.google.protobuf.GeneratedMessageV3.FieldAccessorTable internal_static_ShareLinkInfoRequest_fieldAccessorTable;

    private ShareLinkInfoRequestProto() {
    }

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(com.google.protobuf.ExtensionRegistry registry) {
        registerAllExtensions((com.google.protobuf.ExtensionRegistryLite) registry);
    }


    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = new String[]{"\n\u001fShareLinkInfoRequestProto.proto\"j\n" +
                "\u0014ShareLinkInfoRequest\u0012\u0011\n" +
                "\tclazzName\u0018\u0001 \u0001(\t\u0012\u0013\n" +
                "\u000brequestCode\u0018\u0002 \u0001(\t\u0012\u0018\n" +
                "\u0010fileRelativePath\u0018\u0003 \u0001(\t\u0012\u0010\n" +
                "\bfolderId\u0018\u0004 \u0001(\tB \n" +
                "\u001ede.dal33t.powerfolder.protocolb\u0006proto3"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
        internal_static_ShareLinkInfoRequest_descriptor = getDescriptor().getMessageTypes().get(0);
        internal_static_ShareLinkInfoRequest_fieldAccessorTable = new com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(internal_static_ShareLinkInfoRequest_descriptor, new String[]{"ClazzName", "RequestCode", "FileRelativePath", "FolderId"});
    }

    public interface ShareLinkInfoRequestOrBuilder extends MessageOrBuilder {
        String getClazzName();

        ByteString getClazzNameBytes();

        String getRequestCode();

        ByteString getRequestCodeBytes();

        String getFileRelativePath();

        ByteString getFileRelativePathBytes();

        String getFolderId();

        ByteString getFolderIdBytes();
    }

    public static final class ShareLinkInfoRequest extends GeneratedMessageV3 implements ShareLinkInfoRequestOrBuilder {
        public static final int CLAZZNAME_FIELD_NUMBER = 1;
        public static final int REQUESTCODE_FIELD_NUMBER = 2;
        public static final int FILERELATIVEPATH_FIELD_NUMBER = 3;
        public static final int FOLDERID_FIELD_NUMBER = 4;
        private static final long serialVersionUID = 0L;
        private static final ShareLinkInfoRequest DEFAULT_INSTANCE = new ShareLinkInfoRequest();
        private static final Parser<ShareLinkInfoRequest> PARSER = new AbstractParser<ShareLinkInfoRequest>() {
            public ShareLinkInfoRequestProto.ShareLinkInfoRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new ShareLinkInfoRequest(input, extensionRegistry);
            }
        };
        private volatile Object clazzName_;
        private volatile Object requestCode_;
        private volatile Object fileRelativePath_;
        private volatile Object folderId_;
        private byte memoizedIsInitialized = -1;

        private ShareLinkInfoRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        private ShareLinkInfoRequest() {
            this.clazzName_ = "";
            this.requestCode_ = "";
            this.fileRelativePath_ = "";
            this.folderId_ = "";
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private ShareLinkInfoRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this();
            if (extensionRegistry == null) {
                throw new NullPointerException();
            } else {
                boolean mutable_bitField0_ = false;
                UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

                try {
                    boolean done = false;

                    while (true) {
                        while (!done) {
                            int tag = input.readTag();
                            switch (tag) {
                                case 0:
                                    done = true;
                                    break;
                                case 10:
                                    this.clazzName_ = input.readStringRequireUtf8();
                                    break;
                                case 18:
                                    this.requestCode_ = input.readStringRequireUtf8();
                                    break;
                                case 26:
                                    this.fileRelativePath_ = input.readStringRequireUtf8();
                                    break;
                                case 34:
                                    this.folderId_ = input.readStringRequireUtf8();
                                    break;
                                default:
                                    if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                        done = true;
                                    }
                            }
                        }
                        return;
                    }
                } catch (InvalidProtocolBufferException e) {
                    throw e.setUnfinishedMessage(this);
                } catch (IOException e) {
                    throw (new InvalidProtocolBufferException(e)).setUnfinishedMessage(this);
                } finally {
                    this.unknownFields = unknownFields.build();
                    this.makeExtensionsImmutable();
                }

            }
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return ShareLinkInfoRequestProto.internal_static_ShareLinkInfoRequest_descriptor;
        }

        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return ShareLinkInfoRequestProto.internal_static_ShareLinkInfoRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ShareLinkInfoRequestProto.ShareLinkInfoRequest.class, ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder.class);
        }

        public String getClazzName() {
            Object ref = this.clazzName_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.clazzName_ = s;
                return s;
            }
        }

        public ByteString getClazzNameBytes() {
            Object ref = this.clazzName_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.clazzName_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public String getRequestCode() {
            Object ref = this.requestCode_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.requestCode_ = s;
                return s;
            }
        }

        public ByteString getRequestCodeBytes() {
            Object ref = this.requestCode_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.requestCode_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public String getFileRelativePath() {
            Object ref = this.fileRelativePath_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.fileRelativePath_ = s;
                return s;
            }
        }

        public ByteString getFileRelativePathBytes() {
            Object ref = this.fileRelativePath_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.fileRelativePath_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public String getFolderId() {
            Object ref = this.folderId_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                this.folderId_ = s;
                return s;
            }
        }

        public ByteString getFolderIdBytes() {
            Object ref = this.folderId_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.folderId_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized == 1) {
                return true;
            } else if (isInitialized == 0) {
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            if (!this.getClazzNameBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 1, this.clazzName_);
            }

            if (!this.getRequestCodeBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 2, this.requestCode_);
            }

            if (!this.getFileRelativePathBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 3, this.fileRelativePath_);
            }

            if (!this.getFolderIdBytes().isEmpty()) {
                GeneratedMessageV3.writeString(output, 4, this.folderId_);
            }

            this.unknownFields.writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if (!this.getClazzNameBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(1, this.clazzName_);
                }

                if (!this.getRequestCodeBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(2, this.requestCode_);
                }

                if (!this.getFileRelativePathBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(3, this.fileRelativePath_);
                }

                if (!this.getFolderIdBytes().isEmpty()) {
                    size += GeneratedMessageV3.computeStringSize(4, this.folderId_);
                }

                size += this.unknownFields.getSerializedSize();
                this.memoizedSize = size;
                return size;
            }
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            } else if (!(obj instanceof ShareLinkInfoRequest)) {
                return super.equals(obj);
            } else {
                ShareLinkInfoRequestProto.ShareLinkInfoRequest other = (ShareLinkInfoRequestProto.ShareLinkInfoRequest) obj;
                boolean result = true;
                result = result && this.getClazzName().equals(other.getClazzName());
                result = result && this.getRequestCode().equals(other.getRequestCode());
                result = result && this.getFileRelativePath().equals(other.getFileRelativePath());
                result = result && this.getFolderId().equals(other.getFolderId());
                result = result && this.unknownFields.equals(other.unknownFields);
                return result;
            }
        }

        public int hashCode() {
            if (this.memoizedHashCode != 0) {
                return this.memoizedHashCode;
            } else {
                int hash = 41;
                hash = 19 * hash + getDescriptor().hashCode();
                hash = 37 * hash + 1;
                hash = 53 * hash + this.getClazzName().hashCode();
                hash = 37 * hash + 2;
                hash = 53 * hash + this.getRequestCode().hashCode();
                hash = 37 * hash + 3;
                hash = 53 * hash + this.getFileRelativePath().hashCode();
                hash = 37 * hash + 4;
                hash = 53 * hash + this.getFolderId().hashCode();
                hash = 29 * hash + this.unknownFields.hashCode();
                this.memoizedHashCode = hash;
                return hash;
            }
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseDelimitedFrom(InputStream input) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(CodedInputStream input) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
        }

        public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder newBuilder() {
            return DEFAULT_INSTANCE.toBuilder();
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder newBuilder(ShareLinkInfoRequestProto.ShareLinkInfoRequest prototype) {
            return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
        }

        public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder toBuilder() {
            return this == DEFAULT_INSTANCE ? new ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder() : (new ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder()).mergeFrom(this);
        }

        protected ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder(parent);
        }

        public static ShareLinkInfoRequestProto.ShareLinkInfoRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<ShareLinkInfoRequestProto.ShareLinkInfoRequest> parser() {
            return PARSER;
        }

        public Parser<ShareLinkInfoRequestProto.ShareLinkInfoRequest> getParserForType() {
            return PARSER;
        }

        public ShareLinkInfoRequestProto.ShareLinkInfoRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static final class Builder extends GeneratedMessageV3.Builder<ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder> implements ShareLinkInfoRequestProto.ShareLinkInfoRequestOrBuilder {
            private Object clazzName_ = "";
            private Object requestCode_ = "";
            private Object fileRelativePath_ = "";
            private Object folderId_ = "";

            public static final Descriptors.Descriptor getDescriptor() {
                return ShareLinkInfoRequestProto.internal_static_ShareLinkInfoRequest_descriptor;
            }

            protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
                return ShareLinkInfoRequestProto.internal_static_ShareLinkInfoRequest_fieldAccessorTable.ensureFieldAccessorsInitialized(ShareLinkInfoRequestProto.ShareLinkInfoRequest.class, ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessageV3.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (ShareLinkInfoRequestProto.ShareLinkInfoRequest.alwaysUseFieldBuilders) {
                }

            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clear() {
                super.clear();
                this.clazzName_ = "";
                this.requestCode_ = "";
                this.fileRelativePath_ = "";
                this.folderId_ = "";
                return this;
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return ShareLinkInfoRequestProto.internal_static_ShareLinkInfoRequest_descriptor;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest getDefaultInstanceForType() {
                return ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance();
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest build() {
                ShareLinkInfoRequestProto.ShareLinkInfoRequest result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest buildPartial() {
                ShareLinkInfoRequestProto.ShareLinkInfoRequest result = new ShareLinkInfoRequestProto.ShareLinkInfoRequest(this);
                result.clazzName_ = this.clazzName_;
                result.requestCode_ = this.requestCode_;
                result.fileRelativePath_ = this.fileRelativePath_;
                result.folderId_ = this.folderId_;
                this.onBuilt();
                return result;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clone() {
                return super.clone();
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
                return super.setField(field, value);
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearField(Descriptors.FieldDescriptor field) {
                return super.clearField(field);
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
                return super.clearOneof(oneof);
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
                return super.setRepeatedField(field, index, value);
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
                return super.addRepeatedField(field, value);
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder mergeFrom(Message other) {
                if (other instanceof ShareLinkInfoRequestProto.ShareLinkInfoRequest) {
                    return this.mergeFrom((ShareLinkInfoRequestProto.ShareLinkInfoRequest) other);
                } else {
                    super.mergeFrom(other);
                    return this;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder mergeFrom(ShareLinkInfoRequestProto.ShareLinkInfoRequest other) {
                if (other == ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance()) {
                    return this;
                } else {
                    if (!other.getClazzName().isEmpty()) {
                        this.clazzName_ = other.clazzName_;
                        this.onChanged();
                    }

                    if (!other.getRequestCode().isEmpty()) {
                        this.requestCode_ = other.requestCode_;
                        this.onChanged();
                    }

                    if (!other.getFileRelativePath().isEmpty()) {
                        this.fileRelativePath_ = other.fileRelativePath_;
                        this.onChanged();
                    }

                    if (!other.getFolderId().isEmpty()) {
                        this.folderId_ = other.folderId_;
                        this.onChanged();
                    }

                    this.mergeUnknownFields(other.unknownFields);
                    this.onChanged();
                    return this;
                }
            }

            public final boolean isInitialized() {
                return true;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                ShareLinkInfoRequestProto.ShareLinkInfoRequest parsedMessage = null;

                try {
                    parsedMessage = ShareLinkInfoRequestProto.ShareLinkInfoRequest.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (ShareLinkInfoRequestProto.ShareLinkInfoRequest) e.getUnfinishedMessage();
                    throw e.unwrapIOException();
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public String getClazzName() {
                Object ref = this.clazzName_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.clazzName_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getClazzNameBytes() {
                Object ref = this.clazzName_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.clazzName_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setClazzName(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.clazzName_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearClazzName() {
                this.clazzName_ = ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance().getClazzName();
                this.onChanged();
                return this;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setClazzNameBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkInfoRequestProto.ShareLinkInfoRequest.checkByteStringIsUtf8(value);
                    this.clazzName_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getRequestCode() {
                Object ref = this.requestCode_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.requestCode_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getRequestCodeBytes() {
                Object ref = this.requestCode_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.requestCode_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setRequestCode(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.requestCode_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearRequestCode() {
                this.requestCode_ = ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance().getRequestCode();
                this.onChanged();
                return this;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setRequestCodeBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkInfoRequestProto.ShareLinkInfoRequest.checkByteStringIsUtf8(value);
                    this.requestCode_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getFileRelativePath() {
                Object ref = this.fileRelativePath_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.fileRelativePath_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getFileRelativePathBytes() {
                Object ref = this.fileRelativePath_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.fileRelativePath_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setFileRelativePath(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.fileRelativePath_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearFileRelativePath() {
                this.fileRelativePath_ = ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance().getFileRelativePath();
                this.onChanged();
                return this;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setFileRelativePathBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkInfoRequestProto.ShareLinkInfoRequest.checkByteStringIsUtf8(value);
                    this.fileRelativePath_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public String getFolderId() {
                Object ref = this.folderId_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.folderId_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getFolderIdBytes() {
                Object ref = this.folderId_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.folderId_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setFolderId(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.folderId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder clearFolderId() {
                this.folderId_ = ShareLinkInfoRequestProto.ShareLinkInfoRequest.getDefaultInstance().getFolderId();
                this.onChanged();
                return this;
            }

            public ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setFolderIdBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    ShareLinkInfoRequestProto.ShareLinkInfoRequest.checkByteStringIsUtf8(value);
                    this.folderId_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public final ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder setUnknownFields(UnknownFieldSet unknownFields) {
                return super.setUnknownFields(unknownFields);
            }

            public final ShareLinkInfoRequestProto.ShareLinkInfoRequest.Builder mergeUnknownFields(UnknownFieldSet unknownFields) {
                return super.mergeUnknownFields(unknownFields);
            }
        }
    }
}
