/*
 * Drives the setup commands as an operator: wand corners, create, setzone and delete, which must
 * all show up in koths.yml. It also checks that bad names, bad selections and missing permissions
 * are refused, and where a teleport lands.
 */
package net.beltaza.koth;

import static net.beltaza.koth.Harness.has;
import static net.beltaza.koth.Harness.lacks;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SetupTest extends ServerTest {

    @BeforeEach
    void start() throws Exception {
        h = new Harness(dir).file("koths.yml", Harness.HILLS).start();
        // The player joins as an operator, so the setup commands are allowed.
        h.run("join Steve op");
    }

    @Test
    void wandCornersCreateMoveAndDeleteAHill() throws Exception {
        has(h.run("as Steve koth wand", "inv Steve"), "[Steve inv] 0: 1x BLAZE_ROD \"&#ffd900KOTH Wand\"");
        // With one corner, the size shows as -.
        has(h.run("click Steve left 0 64 0"), "Corner 1: &f0 64 0 &7in &fworld &8(&7size &f-&8)");
        // Sizes count both corners: 0 to 9 gives 10.
        has(h.run("click Steve right 9 64 9"), "Corner 2: &f9 64 9 &7in &fworld &8(&7size &f10x1x10&8)");
        // A zone one block high is raised to 4 blocks, so pos2 y becomes 67.
        has(h.run("as Steve koth create gamma 7"), "raised to &f4 &7blocks", "&aCreated &#ffd900Gamma &8(&fgamma&8)");
        has(h.read("koths.yml").lines().toList(), "  gamma:", "    capture-seconds: 7", "    pos1: 0 64 0",
                "    pos2: 9 67 9");
        has(h.run("koth list"), "Gamma (gamma) idle");
        // Ids are compared lowercased, so Gamma clashes with gamma.
        has(h.run("as Steve koth create Gamma"), "A hill &fgamma &calready exists");
        // pos1 and pos2 take the player's current block.
        h.run("move Steve world 20 70 20", "as Steve koth pos1", "move Steve world 23 73 23", "as Steve koth pos2");
        has(h.run("as Steve koth setzone gamma"), "Zone of &#ffd900Gamma &aset: &fworld 20 70 20 &ato &f23 73 23");
        has(h.run("koth info gamma"), "Zone: world 20 70 20 to 23 73 23");
        // Deleting needs a second command ending in confirm.
        has(h.run("koth delete gamma"), "Delete Gamma? Type /koth delete gamma confirm");
        has(h.run("koth delete gamma confirm", "koth list"), "Deleted Gamma.", "Hills: 2");
        lacks(h.read("koths.yml").lines().toList(), "gamma");
    }

    @Test
    void badSelectionsAndNamesAreRefused() throws Exception {
        has(h.run("as Steve koth create bad!"), "may only hold letters");
        has(h.run("as Steve koth create delta"), "Mark two corners first");
        h.run("world nether", "as Steve koth pos1", "move Steve nether 0 64 0", "as Steve koth pos2");
        has(h.run("as Steve koth create delta"), "Both corners must be in the same world.");
        h.run("move Steve world 0 64 0", "as Steve koth pos1", "move Steve world 999 64 999", "as Steve koth pos2");
        // 0 to 999 by a height raised to 4 gives 1000 × 4 × 1000 = 4000000, above the limit of
        // 250000.
        has(h.run("as Steve koth create delta"), "The zone has &f4000000 &cblocks; at most &f250000");
        lacks(h.read("koths.yml").lines().toList(), "delta");
        h.run("as Steve koth wand", "perm Steve skkoth.setup false");
        // Without skkoth.setup, wand clicks print nothing.
        assertTrue(h.run("click Steve left 0 64 0").isEmpty());
        has(h.run("koth wand"), "[console] [KOTH] Only players can do that.");
        has(h.run("koth tp alpha"), "[console] [KOTH] Only players can do that.");
    }

    @Test
    void teleportLandsOnTheHighestFreeBlockOrAboveTheZone() {
        // The stone at y 65 is the top block in alpha, so the landing spot is y 66 at the block
        // centre 2.5.
        h.run("block world 2 65 2 STONE", "as Steve koth tp alpha");
        has(h.pass(1), "[Steve] (teleported to world 2.5 66.0 2.5)", "Teleported to &aAlpha");
        h.run("as Steve koth tp beta");
        // Beta's zone is free, so the landing spot is just above its top (y 67), at y 68.
        has(h.pass(1), "[Steve] (teleported to world 102.5 68.0 102.5)");
    }
}
