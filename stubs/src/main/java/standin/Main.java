// Stand-in for a Minecraft server's console (none can be had here): starts the stand-in server with a plugin jar and
// takes typed lines, as README.md lists them, until "stop" or the end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.command.CommandSender;

public final class Main {

    private static final String HELP = """
            join <player> [op] | quit <player> | cmd <player|console> <command> | tab <player|console> <command>
            tick [n] | light <player> <level> | time <world> <ticks> | world <player> <world> | die <player>
            effects <player> | papi <player> <text> | stop""";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar stubs/target/stubs-1.0.0.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."));
        server.start(new File(args[0]));
        System.out.println(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException e) {
                System.out.println("Could not do that: " + e);
            }
        }
        server.stop();
        System.exit(0);
    }

    private static void run(StandInServer server, String line) {
        String[] words = line.split(" +", 3);
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(player(server, words[1]));
            case "cmd" -> server.dispatch(sender(server, words[1]), words[2]);
            case "tab" -> System.out.println(server.tabComplete(sender(server, words[1]), words[2]));
            case "tick" -> server.tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "light" -> {
                StandInPlayer player = player(server, words[1]);
                ((StandInWorld) player.getWorld()).setLightLevel(player.getLocation(), Integer.parseInt(words[2]));
            }
            case "time" -> server.world(words[1]).setTime(Long.parseLong(words[2]));
            case "world" -> server.moveTo(player(server, words[1]), words[2]);
            case "die" -> server.dieAndRespawn(player(server, words[1]));
            case "effects" -> {
                StandInPlayer player = player(server, words[1]);
                System.out.println(player.getName() + " in " + player.getWorld().getName() + ": " + (player.effects().isEmpty() ? "no effects"
                        : player.effects().values().stream().map(effect -> effect.getType() + " "
                        + (effect.isInfinite() ? "(infinite)" : effect.getDuration() + " ticks left")).toList()));
            }
            case "papi" -> System.out.println(PlaceholderAPI.setPlaceholders(player(server, words[1]), words[2]));
            // Unlike a server console, an unknown line is not run as a command; it shows the help.
            default -> System.out.println(HELP);
        }
    }

    private static StandInPlayer player(StandInServer server, String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private static CommandSender sender(StandInServer server, String name) {
        return name.equalsIgnoreCase("console") ? server.console() : player(server, name);
    }
}
