/*
 * Checks SFTP attribute and name encodings byte by byte. Each test builds the expected wire bytes
 * with the small Wire builder, parses them with the version 3 or version 4 readers and checks the
 * decoded fields. Where the class also writes, it checks that writing gives back exactly the same
 * bytes. It also checks that NAME entries carry a long name in version 3 but not in version 4, and
 * that OPEN requests of both versions end in the empty attributes of their version.
 */
package com.elrorio.inet.sftp;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.file.JFileType;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.sftp.packets.SshFxpName;
import com.elrorio.inet.sftp.packets.SshFxpOpen;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ATTRS and NAME encodings of SFTP versions 3 and 4, as the SFTP drafts lay them out.
 */
class SftpEncodingTest {

    private static final String UTF8 = "UTF-8";

    /** Builds wire data: uint32, uint64, string and byte fields. */
    private static class Wire {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Casting to int keeps the low 32 bits, so values up to 0xFFFFFFFF, such as 3000000000, go
         * out as their unsigned bit pattern; DataOutputStream writes big-endian.
         */
        Wire u32(long v) throws IOException {
            out.writeInt((int) v);
            return this;
        }

        Wire u64(long v) throws IOException {
            out.writeLong(v);
            return this;
        }

        Wire b(int v) throws IOException {
            out.writeByte(v);
            return this;
        }

        /**
         * The length prefix counts UTF-8 bytes, not characters: the five-character name in the
         * version 4 NAME test holds a two-byte character and so is prefixed with 6.
         */
        Wire str(String s) throws IOException {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
            return this;
        }

        byte[] get() {
            return bytes.toByteArray();
        }
    }

    private static byte[] written(SftpFileAttributes attrs) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        attrs.writeTo(out, UTF8);
        return out.toByteArray();
    }

    @Test
    void attributesVersion3() throws IOException {
        // After the flags word come size, uid, gid, permissions, two 32-bit times and an extension
        // count of one with a name-value pair, all of which the round trip must keep.
        byte[] wire = new Wire().u32(0x8000000FL).u64(1234).u32(1000).u32(100).u32(040750)
                .u32(1400000000L).u32(3000000000L).u32(1).str("a@x").str("v").get();
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(new ByteArrayInputStream(wire), UTF8);
        assertEquals(1234, attrs.getSize());
        assertEquals(1000, attrs.getUid());
        assertEquals(100, attrs.getGid());
        assertEquals(JFileType.DIRECTORY, attrs.getPermissions().getType());
        assertEquals("drwxr-x---", attrs.getPermissions().toString());
        assertEquals(1400000000L, attrs.getAtime());
        // 3000000000 is above 2147483647, so this passes only if the 32-bit time is read as
        // unsigned.
        assertEquals(3000000000L, attrs.getMtime());
        assertArrayEquals(wire, written(attrs));

        // Only the size is present here, as flags 1 followed by one u64. The parser must leave
        // permissions null, and the writer must add no absent fields.
        byte[] sizeOnly = new Wire().u32(1).u64(7).get();
        SftpFileAttributes some = SftpFileAttributes.readFrom(new ByteArrayInputStream(sizeOnly), UTF8);
        assertNull(some.getPermissions());
        assertArrayEquals(sizeOnly, written(some));
    }

    @Test
    void attributesVersion4() throws IOException {
        // Version 4 layout: flags, a type byte, size, owner and group as strings, permissions,
        // then three 64-bit times, each followed by a 32-bit word (1, 2, 3) that the writer must
        // reproduce.
        byte[] wire = new Wire().u32(0x1BD).b(1).u64(5).str("alice").str("staff").u32(0644)
                .u64(1400000000L).u32(1).u64(1300000000L).u32(2).u64(1500000000L).u32(3).get();
        SftpFileAttributes2 attrs = SftpFileAttributes2.readFrom(new ByteArrayInputStream(wire), UTF8);
        assertEquals(5, attrs.getSize());
        assertEquals("alice", attrs.getOwner());
        assertEquals("staff", attrs.getGroup());
        // Type byte 1 with 0644 prints as a regular file with rw-r--r--.
        assertEquals("-rw-r--r--", attrs.getPermissions().toString());
        assertEquals(1400000000L, attrs.getAtime());
        assertEquals(1300000000L, attrs.getCreateTime());
        assertEquals(1500000000L, attrs.getMtime());
        assertArrayEquals(wire, written(attrs));

        // Even with empty flags the type byte is still present, and 3 must come back as SYMBOLIC
        // with no permissions field.
        byte[] link = new Wire().u32(0).b(3).get();
        SftpFileAttributes2 bare = SftpFileAttributes2.readFrom(new ByteArrayInputStream(link), UTF8);
        assertEquals(JFileType.SYMBOLIC, bare.getPermissions().getType());
        assertArrayEquals(link, written(bare));
    }

    @Test
    void namesCarryLongNameUpToVersion3Only() throws IOException {
        // Version 3 NAME: an id word (7) and a count of 2, then for each entry a file name, a long
        // name and attributes. The first entry has size 3; the second has no fields.
        byte[] v3 = new Wire().u32(7).u32(2).str("a.txt").str("-rw-r--r-- 1 u g 3 a.txt").u32(1).u64(3)
                .str("b").str("b").u32(0).get();
        InputStream in = new ByteArrayInputStream(v3);
        SftpName[] names = ((SshFxpName) SshFxpName.readFrom(in, UTF8)).getNames();
        // With nothing left over, the reader has consumed both long names and stopped exactly at
        // the end of the last attributes.
        assertEquals(0, in.available());
        assertEquals("a.txt", names[0].getFileName(UTF8));
        assertEquals(3, names[0].getAttrs().getSize());
        assertEquals("b", names[1].getFileName(UTF8));

        // Version 4 entries are a name followed by attributes, with no long name; type bytes 2 and
        // 3 give a directory and a symbolic link.
        byte[] v4 = new Wire().u32(7).u32(2).str("\u00fc.txt").u32(0).b(2).str("l").u32(0).b(3).get();
        in = new ByteArrayInputStream(v4);
        names = ((SshFxpName) SshFxpName2.readFrom(in, UTF8)).getNames();
        assertEquals(0, in.available());
        assertEquals("\u00fc.txt", names[0].getFileName(UTF8));
        // The version 4 reader must build version 4 attribute objects.
        assertInstanceOf(SftpFileAttributes2.class, names[0].getAttrs());
        assertEquals(JFileType.DIRECTORY, names[0].getAttrs().getPermissions().getType());
        assertEquals(JFileType.SYMBOLIC, names[1].getAttrs().getPermissions().getType());
    }

    @Test
    void openWritesEmptyAttributesOfItsVersion() throws IOException {
        JFileOpenFlags flags = new JFileOpenFlags(JFileOpenFlags.WRITE | JFileOpenFlags.CREATE | JFileOpenFlags.TRUNCATE);
        // Expected version 3 OPEN: byte 3, a zero word and the name. Then come 0x1A, the value
        // that WRITE, CREATE and TRUNCATE must encode to, and an empty attribute flags word.
        Wire request = new Wire().b(3).u32(0).str("f").u32(0x1A).u32(0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new SshFxpOpen("f", flags, new JAcl.Mask(), null).writeTo(out, UTF8);
        assertArrayEquals(request.get(), out.toByteArray());

        out.reset();
        new SshFxpOpen2("f", flags, new JAcl.Mask(), null).writeTo(out, UTF8);
        // Version 4 writes the same bytes plus a type byte 5, since version 4 attributes carry a
        // type byte after their flags even when empty.
        assertArrayEquals(request.b(5).get(), out.toByteArray());
    }
}
