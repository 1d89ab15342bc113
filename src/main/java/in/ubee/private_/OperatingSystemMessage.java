package in.ubee.private_;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Internal;
import com.google.protobuf.ProtocolMessageEnum;

public final class OperatingSystemMessage {
    private static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n\u0016operating_system.proto\u0012\bmessages*D\n\u000fOperatingSystem\u0012\u000b\n\u0007ANDROID\u0010\0\u0012\u0007\n\u0003IOS\u0010\u0001\u0012\u000b\n\u0007WINDOWS\u0010\u0002\u0012\u000e\n\nBLACKBERRY\u0010\u0003B*\n\u0010in.ubee.messagesB\u0016OperatingSystemMessage"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    public enum OperatingSystem implements ProtocolMessageEnum {
        ANDROID(0, 0), IOS(1, 1), WINDOWS(2, 2), BLACKBERRY(3, 3);

        private static Internal.EnumLiteMap<OperatingSystem> valueMap = new Internal.EnumLiteMap<OperatingSystem>() {
            public OperatingSystem findValueByNumber(int number) {
                return OperatingSystem.forNumber(number);
            }
        };
        private static final OperatingSystem[] VALUES = values();
        private final int number;

        private final int index;

        public final int getNumber() {
            return this.number;
        }

        public static OperatingSystem forNumber(int value) {
            switch (value) {
                case 0:
                    return ANDROID;
                case 1:
                    return IOS;
                case 2:
                    return WINDOWS;
                case 3:
                    return BLACKBERRY;
                default:
                    return null;
            }
        }

        public final Descriptors.EnumValueDescriptor getValueDescriptor() {
            return getDescriptor().getValues().get(this.index);
        }

        public final Descriptors.EnumDescriptor getDescriptorForType() {
            return getDescriptor();
        }

        public static final Descriptors.EnumDescriptor getDescriptor() {
            return OperatingSystemMessage.getDescriptor().getEnumTypes().get(0);
        }

        OperatingSystem(int index, int number) {
            this.index = index;
            this.number = number;
        }
    }
}
