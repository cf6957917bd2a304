// Stand-in for a library owner type that CallHandler ignores.
package app.channel;

public class a_2 {
}
