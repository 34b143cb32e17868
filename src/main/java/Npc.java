// A person standing on the map, read from /man/N.npc.
public class Npc extends Character {
}
