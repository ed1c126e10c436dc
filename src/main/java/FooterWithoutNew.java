/**
 * Footer variant with no behaviour of its own; it inherits all navigation from Footer.
 */
public class FooterWithoutNew extends Footer
{
    public FooterWithoutNew() {
        super();
    }
}
