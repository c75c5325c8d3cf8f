package unnamed;

import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;

public final class EchoMessages {

    public static class EchoMessage extends Message {

        public static final String TYPE_CODE = "ECHO";

        private final byte[] bytes;
        private int offset;

        public EchoMessage(final String message) throws UnsupportedEncodingException {
            bytes = message.getBytes("UTF-8");
            offset = 0;
        }

        @Override
        public Message clone() {
            try {
                return new EchoMessage(getDescription());
            } catch (final UnsupportedEncodingException e) {
                throw new RuntimeException("ERROR: Unable to copy echo message \"" + getDescription() + "\".", e);
            }
        }

        public int readInto(final byte[] buffer, final int start) {
            final int remainingBytes = buffer.length - start;
            final int availableBytes = bytes.length - offset;
            final int readable = Math.min(availableBytes, remainingBytes);

            System.arraycopy(bytes, offset, buffer, start, readable);
            offset += readable;
            return readable;
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String toString() {
            return "EchoMessage{message=" + new String(bytes) + "}";
        }

        @Override
        public String getDescription() {
            return new String(bytes, Charsets.UTF_8);
        }

    }

    public static class PairMessage extends EchoMessage {

        public static final String TYPE_CODE = "PAIR";

        private final PairingCode key;

        public PairMessage(final PairingCode key) throws UnsupportedEncodingException {
            super(key.getCode());
            this.key = key;
        }

        @Override
        public Message copy() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public String getType() {
            return TYPE_CODE;
        }

        @Override
        public String toString() {
            return "PairMessage{Key=" + key.getCode() + "}";
        }

    }

    public static class EchoMessageAssembler implements MessageAssembler {

        private final StringBuilder buffer = new StringBuilder();

        public Class<? extends Response2> getMessageClass() {
            return EchoMessage.class;
        }

        public int appendBytes(final byte[] bytes, final int limit) {
            try {
                buffer.append(new String(bytes, 0, limit, "UTF-8"));
                return limit;
            } catch (final UnsupportedEncodingException e) {
                return -1;
            }
        }

        public Response2 build() {
            try {
                return new EchoMessage(buffer.toString());
            } catch (final UnsupportedEncodingException e) {
                return null;
            }
        }

    }

    public static class PairMessageAssembler extends EchoMessageAssembler {

        private final String expectedKey;

        public PairMessageAssembler(final String key) {
            expectedKey = key;
        }

        @Override
        public Class<? extends Response2> getMessageClass() {
            return PairMessage.class;
        }

        @Override
        public Response2 build() {
            try {
                final PairingCode received = PairingCode.parse(super.buffer.toString());
                final String status;

                if (received.isValid() && received.getCode().equals(expectedKey)) {
                    status = "VALID";
                } else {
                    status = "INVALID";
                }
                return new EchoMessage(status);
            } catch (final UnsupportedEncodingException e) {
                return null;
            }
        }

    }

    private EchoMessages() {
    }

}
