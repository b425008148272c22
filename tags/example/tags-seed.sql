-- Example data for the sample stanzas: a domain tag, a template tag and two channels with the tag,
-- lobby with join-required and chat without.
delete from tig_tags;
call Tig_Tags_TagCreate('team', 3, 'example.com', 'Team', 'Everybody in the team', '#00ff00', null);
call Tig_Tags_TagCreate('starter', 2, 'example.com', 'Starter', 'Copied to new users', null, null);
call Tig_Tags_TagAssign('team', 'lobby@mix.example.com', 2, 1);
call Tig_Tags_TagAssign('team', 'chat@mix.example.com', 2, 0);
